/*
 * Exception that carries the name of the failing method and an integer code alongside its message.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

class CRSExternalException @JvmOverloads constructor(
    val exceptionMethod: String,
    val exceptionCode: Int,
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
