package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common
