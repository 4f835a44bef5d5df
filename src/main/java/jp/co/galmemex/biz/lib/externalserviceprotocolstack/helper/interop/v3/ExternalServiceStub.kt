/*
 * Sets up the version-3 event stub by handing AbstractExternalServiceStub the context, service
 * name, handshaking listener, the numbers 1 and 3, and a marshaller map. In that map key 1 gets a
 * MarshallerV1, and keys 2 and 3 each get their own MarshallerV2. The constructor is private, so
 * instances come only from Builder.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3

import android.content.Context
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.AbstractExternalServiceStub
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.MarshallerV1
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2.MarshallerV2
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo

/**
 * 外部サービスへのイベントの送信を行うクラスです。<br>
 * Version 3 プロトコルの実装です。
 */
class ExternalServiceStub private constructor(
    context: Context,
    private val serviceName: String,
    private val onHandshakingListener: suspend () -> Unit
) : AbstractExternalServiceStub(
    context,
    serviceName,
    1,
    3,
    mapOf(
        1 to MarshallerV1(),
        2 to MarshallerV2(),
        3 to MarshallerV2()
    ),
    onHandshakingListener
) {
    /**
     * Version 1でもイベント送信を行うメソッドです。
     *
     * @param info 送信するイベント
     * @return 送信の成否
     */
    @Deprecated(message = "Compatible for protocol v1.", replaceWith = ReplaceWith("postEvent(eventName, eventParams, eventTarget)"))
    fun postEvent(info: EventInfo): Boolean {
        // The Boolean result comes straight from the base class's compatibility path.
        return postEventCompatV1(info)
    }

    /**
     * [ExternalServiceStub]のインスタンスを構築するビルダークラスです。
     *
     * @property context [Context]オブジェクト
     */
    class Builder(private val context: Context) : AbstractExternalServiceStub.Builder<Builder>() {

        /**
         * このメソッドが呼び出された時点での設定内容でExternalServiceStubのインスタンスを準備します。
         *
         * @return ExternalServiceStubのインスタンス
         */
        fun build(): ExternalServiceStub {
            // Takes serviceName and onHandshakingListener as they stand on the builder at this
            // call, so later setter calls do not change the returned stub.
            return ExternalServiceStub(context, serviceName, onHandshakingListener)
        }
    }
}
