/*
 * Builds a failure InvokeResult from a CRSExternalException, copying its method and code on top of
 * the generic Throwable capture.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.CRSExternalException

/**
 * CRSExternalException の情報を含む InvokeResult を返す。
 */
fun InvokeResult(e: CRSExternalException): InvokeResult {
    // Throwable を受け取るコンストラクタを明示的に選ぶ
    val result = InvokeResult(e as Throwable)
    result.exceptionMethod = e.exceptionMethod
    result.exceptionCode = e.exceptionCode
    return result
}
