/*
 * Builds the version-2 stub, which is also created only through Builder. It passes the numbers 1
 * and 2 to the base class, with MarshallerV1 under key 1 and MarshallerV2 under key 2 of the
 * marshaller map.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2

import android.content.Context

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.AbstractExternalServiceStub
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.MarshallerV1
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo

internal typealias ListenerType = suspend () -> Unit

internal class ExternalServiceStub private constructor (context            : Context,
                                                        private val serviceName        : String,
                                                        private val onHandshakingListener: ListenerType
): AbstractExternalServiceStub (context,
    serviceName,
    1,
    2,
    mapOf (1 to MarshallerV1 (),
        2 to MarshallerV2 ()),
    onHandshakingListener) {

    @Deprecated(
        "Compatible for protocol v1.",
        ReplaceWith("postEvent(eventName, eventParams, eventTarget)")
    )
    /**
     * Kept for callers of the version-1 form. It delegates to the base class's postEventCompatV1
     * and returns its result.
     */
    fun postEvent (info: EventInfo): Boolean = postEventCompatV1 (info)

    class Builder (private val context: Context): AbstractExternalServiceStub.Builder<Builder>() {
        fun build () = ExternalServiceStub (context, serviceName, onHandshakingListener)
    }
}
