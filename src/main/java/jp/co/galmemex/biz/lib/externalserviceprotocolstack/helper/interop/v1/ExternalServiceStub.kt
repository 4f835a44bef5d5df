/*
 * Builds the version-1 stub for an external service. Its private constructor forces creation
 * through Builder, which passes its inherited service name and handshaking listener to the base
 * class, together with the numbers 1 and 1 and a marshaller map holding only key 1.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1

import android.content.Context

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.AbstractExternalServiceStub
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo

internal typealias ListenerType = suspend () -> Unit

internal class ExternalServiceStub private constructor (context            : Context,
                                                    private val serviceName        : String,
                                                    private val onHandshakingListener: ListenerType
) : AbstractExternalServiceStub (context,
    serviceName,
    1,
    1,
    mapOf (1 to MarshallerV1()),
    onHandshakingListener) {

    /**
     * Delegates to the base class's postEventInternal and returns its result unchanged.
     */
    fun postEvent (info: EventInfo): Boolean = postEventInternal (info)

    class Builder (private val context: Context): AbstractExternalServiceStub.Builder<Builder>() {
        fun build () = ExternalServiceStub (context, serviceName, onHandshakingListener)
    }
}
