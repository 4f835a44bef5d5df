package jp.co.galmemex.biz.lib.externalserviceprotocolstack;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;

/**
 * サービスから呼び出されるクライアント側のコールバック.
 */
interface IExternalServiceClientCallback {
    InvokeResult reverseInvoke(String functionName, String rawParams);

    void postEvent(in EventInfo info);
}
