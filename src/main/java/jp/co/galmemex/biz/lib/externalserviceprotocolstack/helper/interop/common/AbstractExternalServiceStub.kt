/*
 * Serves the service side of a client/service protocol: hello agrees a protocol version with the
 * client and stores its callback, after which invoke looks up registered functions by name and
 * runs them, encoding parameters and results with the Marshaller kept for that version.
 * reverseInvoke and postEvent go the other way, sending marshalled calls and events through the
 * stored client callback. Functions enter through functionStore, whose addImpl filters them
 * against usingProtocolVersion as it stands at that moment, so the outcome depends on whether
 * hello has already run. dispose disposes every registered holder that is Disposable and resets
 * the version and callback until the next hello.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

import android.content.Context
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.ExecutionException
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.toJSONArray
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.unwrapInvocationTargetException
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import kotlin.reflect.full.functions

/**
 * CRS Service-Client のサービス側の通信モジュールの基底クラス.
 *
 * @property supportedProtocolVersionMin 対応するプロトコルバージョンの最小値
 * @property supportedProtocolVersionMax 対応するプロトコルバージョンの最大値
 */
abstract class AbstractExternalServiceStub(
    val context: Context,
    private val serviceName: String,
    private val supportedProtocolVersionMin: Int,
    private val supportedProtocolVersionMax: Int,
    private val marshallers: Map<Int, Marshaller>,
    private val onHandshakingListener: suspend () -> Unit
) : IExternalService.Stub(), Disposable {
    /**
     * TAG is protected and static so subclasses log under the same tag.
     */
    companion object {
        @JvmStatic
        protected val TAG = "ExternalService.Stub"
    }

    /**
     * Holds the instances passed to addImpl, in registration order; find searches it and dispose
     * walks it.
     */
    private val functionHolders: MutableList<Any> = mutableListOf()

    /**
     * Maps each exposed name to its Function; names must be unique across all holders and
     * prefixes, otherwise addImpl throws.
     */
    private val functions: MutableMap<String, Function> = linkedMapOf()

    val functionStore: FunctionStore

    init {
        // An anonymous FunctionStore writes straight into this stub's functions and
        // functionHolders, so registrations are visible to invoke at once.
        functionStore = object: FunctionStore() {
            override fun addImpl(targetInstance: Any, prefix: String) {
                // The version is read once, so every member of this instance is judged against the
                // same value even if hello runs meanwhile.
                val version = usingProtocolVersion
                Log.d(TAG, "FunctionStore : reading '${targetInstance.javaClass.simpleName}'")
                targetInstance::class.functions.forEach {
                    // A null from Function.from means this member is not exposed and is passed
                    // over without logging.
                    val target = Function.from(targetInstance, it, prefix)
                        ?: return@forEach
                    // A function is kept only for versions from its introduced version up to, but
                    // not including, its deleted version; e.g. introduced 3 with version 2 is
                    // skipped here.
                    if (target.introducedProtocolVersion > version) {
                        Log.d(TAG, "FunctionStore : skip function '${target.functionName}' (for future protocol version)")
                        return@forEach
                    }
                    // e.g. deleted 3 with version 3 or higher is skipped, with version 2 it is
                    // kept.
                    if (target.deletedProtocolVersion != null && target.deletedProtocolVersion <= version) {
                        Log.d(TAG, "FunctionStore : skip function '${target.functionName}' (deleted function)")
                        return@forEach
                    }
                    // The throw leaves the loop partway: functions added before it stay in the
                    // map, and the instance is never added to functionHolders.
                    if (functions.containsKey(target.functionName)) {
                        throw AssertionError("Duplicated function name '${target.functionName}'")
                    }
                    functions[target.functionName] = target
                    Log.d(TAG, "FunctionStore : add function '${target.functionName}'")
                }
                // The holder is recorded only after all its members have been accepted.
                functionHolders.add(targetInstance)
            }

            override fun <T : Any> find(targetClass: Class<T>): T? {
                // isInstance also matches subclasses and implementors, so the earliest registered
                // compatible holder wins; null when none matches.
                val target = functionHolders.firstOrNull { targetClass.isInstance(it) }
                return target?.let { targetClass.cast(it) }
            }
        }
    }

    /**
     * 継承クラスで用いる clientCallback
     */
    protected var clientCallback: IExternalServiceClientCallback? = null
        /**
         * Set only by hello and cleared by dispose; while null, reverse calls and events are not
         * delivered.
         */
        private set

    /**
     * 現在使用中のプロトコルバージョンを返す.
     */
    var usingProtocolVersion = 0
        /**
         * 0 before hello, after dispose, or when negotiation finds no common version; it is the
         * key used to pick the marshaller.
         */
        private set

    /**
     * ハンドシェイク(ClientHello) 時に client から受け取った JSON 形式のハンドシェイク用追加パラメータ
     *
     * デフォルト値(ClientHello 時追加パラメータが渡されなかった場合)は空のJSON配列(`[]`).
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    protected var rawHelloParam: JsonArray = buildJsonArray {}
        /**
         * Replaced only when a hello carries non-empty extra JSON.
         */
        private set

    /**
     * ハンドシェイク(ClientHello) 時に client から受け取ったハンドシェイク用追加パラメータ
     *
     * デフォルト値(ClientHello 時追加パラメータが渡されなかった場合)は空のJSON配列(`[]`).
     */
    val helloParams: JSONArray
        /**
         * Converted afresh on every read, so callers get a new JSONArray each time.
         */
        @Suppress("EXPERIMENTAL_API_USAGE")
        get() = rawHelloParam.toJSONArray()

    /**
     * 通信モジュールサービス側の状態をリセットする.
     */
    override fun dispose() {
        Log.i(TAG, "disposing")

        @Suppress("EXPERIMENTAL_API_USAGE")
        runCatching {
            // runBlocking blocks the calling thread until every holder's dispose has returned.
            runBlocking {
                Log.d(TAG, "disposing - functionStore")

                functionHolders
                    .filterIsInstance<Disposable>()
                    .forEach {
                        it.dispose()
                    }
            }
        }.onFailure {
            Log.e(TAG, "disposing failed(functionStore)",
                it.unwrapInvocationTargetException())
        }

        // Until the next hello, marshaller lookups use key 0.
        usingProtocolVersion = 0
        clientCallback = null

        Log.d(TAG, "Stub : disposing OK")
    }

    /**
     * ClientHello メッセージの受信時に呼ばれるメソッド.
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    @Throws(RemoteException::class)
    override fun hello(
        clientCallback: IExternalServiceClientCallback,
        request: HelloRequest,
        result: HelloResult
    ) {
        // クライアントから受け取ったメタデータ表示
        Log.i(TAG, "ClientHello : Received from ${request.clientName}")
        Log.d(TAG, "- min=${request.minClientProtocolVersion}, max=${request.maxClientProtocolVersion}")

        // リクエストクライアントが要求するプロトコルバージョンレンジとサービスのサポートするレンジを突き合せて、決定。
        //
        // 共通バージョンの中から出来る限り高いバージョンを使用する想定（例外を除く）
        val corrected = maxOf(supportedProtocolVersionMin, request.minClientProtocolVersion)
        // Common range is [max of the minimums, min of the maximums] and its top is used; e.g.
        // service 1..3, client 2..5 gives 3, while service 1..3, client 4..6 gives corrected 4 >
        // 3, so 0.
        val negotiated = minOf(supportedProtocolVersionMax, request.maxClientProtocolVersion)
            .let {
                // corrected > it ---> ネゴシエーション失敗 (0)
                if (corrected > it) 0
                else it
            }
        Log.d(TAG, "- using protocol version=${negotiated}")

        // サービスの情報をメタデータとしてクライアントに返却
        result.serviceName = serviceName
        result.minServiceProtocolVersion = supportedProtocolVersionMin
        result.maxServiceProtocolVersion = supportedProtocolVersionMax
        // The client also learns the service's full range, so it can tell why negotiation gave 0.
        result.usingProtocolVersion = negotiated

        // 保存
        usingProtocolVersion = negotiated
        // Version and callback are stored even when negotiation gives 0, and before the parameters
        // are checked.
        this.clientCallback = clientCallback

        // 受け取ったパラメータを保存
        val helloParams = request.extraJSON
        // With null or empty extra JSON the value already held stays: the empty array at first, or
        // what an earlier hello stored, since dispose does not reset it.
        if (!helloParams.isNullOrEmpty()) {
            // Only a top-level JSON array is accepted; an object or bad syntax ends hello with a
            // RuntimeException before the handshake listener runs.
            rawHelloParam = runCatching {
                (Json.parseToJsonElement(helloParams)) as JsonArray
            }.getOrElse {
                when (it) {
                    // 解析失敗時
                    is SerializationException,
                    is ClassCastException
                    -> throw RuntimeException("invalid hello request parameter JSON format.")

                    else -> throw it
                }
            }
        }

        // ハンドシェイク処理を実行.
        runCatching {
            // The listener runs after all state is stored, so it can read usingProtocolVersion,
            // helloParams and clientCallback.
            runBlocking {
                Log.d(TAG, "- onHandshaking")

                onHandshakingListener()
            }
        }.onFailure {
            Log.e(TAG, "- onHandshaking call failed", it.unwrapInvocationTargetException())
            // The client receives only this message; the original cause is logged here.
            throw RemoteException("onHandshaking call failed.")
        }
    }

    /**
     * client からの call メッセージの受信時に呼ばれるメソッド.
     *
     * パラメータを JSON から marshall された形式からデコードして実際の関数に渡して call し、その結果を marshaller を用いて JSON に変換して call メソッドの返値となります.
     *
     * 呼び出された関数内側で発生した例外は InvokeResult に詰めて返却します.
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    override fun invoke(functionName: String, rawParams: String): InvokeResult {
        Log.d(TAG, "invoke : $functionName")

        // Every Throwable, including an unknown name or an unsupported version, is returned inside
        // InvokeResult instead of being thrown back to the client.
        return runCatching {
            val marshaller = marshallers[usingProtocolVersion]
                ?: throw AssertionError("unknown protocol version ${usingProtocolVersion}")
            val function = functions[functionName]
                ?: throw RuntimeException("function '${functionName}' is not defined.")

            // Function.invoke decodes rawParams and encodes the returned value with this version's
            // marshaller.
            val returnedValue = function.invoke(marshaller, rawParams)
            Log.v(TAG, "invoke : OK")

            InvokeResult(returnedValue)
        }.getOrElse {
            when (it) {
                is ExecutionException -> {
                    Log.w(TAG, "- invoke failed", it)
                    // An ExecutionException is unwrapped so the client sees its cause; the other
                    // branches pass the exception as it is.
                    InvokeResult(it.cause ?: it)
                }
                is CRSExternalException -> {
                    Log.w(TAG, "- invoke failed", it)
                    InvokeResult(it)
                }
                else -> {
                    Log.w(TAG, "- invoke failed", it)
                    InvokeResult(it)
                }
            }
        }
    }

    /**
     * reverse call を通信モジュールサービス側から行う.
     *
     * 結果を unmarshall して返す。
     */
    fun reverseInvoke(functionName: String, rawParams: Map<String, Any?>): Any? {
        Log.d(TAG, "reverseInvoke : $functionName")

        val marshaller = marshallers[usingProtocolVersion]
            ?: throw AssertionError("unknown protocol version ${usingProtocolVersion}")

        // Marshalling and the binder call happen in reverseInvokeInternal; this method only reads
        // the outcome.
        val output = reverseInvokeInternal(functionName, rawParams)
        if (output.exceptionClassName != null) {
            // Only the message is carried over; the client-side exception class is not recreated.
            throw RemoteException(output.exceptionMessage)
        }

        // A null result counts as empty, giving null below.
        val returnJson = output.resultJSON ?: ""
        Log.d(TAG, "reverseInvoke resultJson : $returnJson")

        // 空文字列の場合は return Unit 相当として扱う。
        if (returnJson.isEmpty()) {
            return null
        }

        return marshaller.unmarshall(Json.parseToJsonElement(returnJson))
    }

    /**
     * client の callback の reverseInvoke メソッドを呼び出す.
     */
    protected fun reverseInvokeInternal(
        functionName: String,
        rawParams: Map<String, Any?>
    ): InvokeResult {
        Log.v(TAG, "reverseInvokeInternal : name='${functionName}' params='${rawParams}'")
        val marshaller = marshallers[usingProtocolVersion]
            ?: throw AssertionError("unknown protocol version ${usingProtocolVersion}")

        // reverse call 呼び出しパラメータをマーシャル
        val reverseRawParams = buildJsonObject {
            // Each value is marshalled on its own under its key; e.g. a map with key "a" becomes a
            // JSON object holding the marshalled value under "a".
            rawParams.forEach { (key, value) ->
                put(key, marshaller.marshall(value))
            }
        }.toString()

        Log.v(TAG, "reverseInvokeInternal call: 1")
        return try {
            Log.v(TAG, "reverseInvokeInternal call: 2a")
            // Without a callback an empty InvokeResult is returned without calling anything.
            clientCallback?.reverseInvoke(functionName, reverseRawParams)
                ?: return InvokeResult()
        } catch (e: RemoteException) {
            Log.v(TAG, "reverseInvokeInternal call: 2b")
            Log.i(TAG, "reverseInvokeInternal is failed : ${e}")
            // Wrapping lets callers avoid a checked RemoteException.
            throw RuntimeException(e)
        }.also {
            Log.v(TAG, "reverseInvokeInternal call: 3")
        }
    }

    @Deprecated("Compatible for protocol v1.", ReplaceWith("postEvent(eventName, eventParams, eventTarget)"))
    fun postEventCompatV1(info: EventInfo): Boolean {
        val eventName = info.eventName
        val eventTarget = info.eventTarget

        // A missing parameter JSON is forwarded as null params, so no parameter JSON is sent.
        val eventParamJson=  info.eventParamJSON ?:
            return postEvent(eventName, null, eventTarget)

        @Suppress("EXPERIMENTAL_API_USAGE")
        val marshaller = marshallers[1] ?: throw AssertionError("unknown protocol version 1")
        val eventParams: Map<String, Any?> = runCatching {
            Json.parseToJsonElement(eventParamJson)
                .jsonObject
                .map { (name, value) -> name to marshaller.unmarshall(value) }
                .associate { it }
        }.getOrElse {
            // Bad JSON, a non-object root or a failed unmarshall all surface as
            // IllegalArgumentException.
            throw IllegalArgumentException("Failed to converting event params for v1 compat.", it)
        }

        return postEvent(info.eventName, eventParams, info.eventTarget)
    }

    /**
     * client にイベントを送信する.
     *
     * @param eventName イベントハンドラ名.
     * @param params イベントパラメータ. 各値は marshall して送信される.
     * @param eventTarget イベントの target 名.
     * @return クライアントへのイベント送信が正しく行われたか
     */
    @JvmOverloads
    fun postEvent(eventName: String, params: Map<String, Any?>? = null, eventTarget: String? = null): Boolean {
        val eventInfo = EventInfo(eventName).also {
            it.eventTarget = eventTarget
        }

        val marshaller = marshallers[usingProtocolVersion]
            ?: throw AssertionError("unknown protocol version ${usingProtocolVersion}")

        // Null params send no parameter JSON at all, while an empty map sends an empty JSON
        // object.
        if (params != null) {
            val eventParamJson = buildJsonObject {
                params.forEach { (key, value) ->
                    put(key, marshaller.marshall(value))
                }
            }.toString()
            eventInfo.eventParamJSON = eventParamJson
        }

        return postEventInternal(eventInfo)
    }

    /**
     * client に展開するイベントを発行する.
     *
     * client callback の postEvent メソッドを呼び出します.
     *
     * @param info EventInfo
     * @return クライアントへのイベント送信が正しく行われたか
     */
    protected fun postEventInternal(info: EventInfo): Boolean {
        Log.v(TAG, "postEvent : name='${info.eventName}' target='${info.eventTarget}'")

        return try {
            // Returns false when no client is attached; true only means the binder call returned
            // without RemoteException.
            clientCallback?.postEvent(info) ?: return false
            true
        } catch (e: RemoteException) {
            Log.i(TAG, "postEvent is failed : ${e}")
            // The RemoteException is logged and reported only through the false result.
            false
        }
    }


    /**
     * T is the concrete builder type, so setters return it and calls can be chained.
     */
    abstract class Builder<T> {
        protected var serviceName = "ExternalService"

        /**
         * Defaults to a no-op, so hello succeeds when no listener is set.
         */
        protected var onHandshakingListener: suspend () -> Unit = {}

        fun setServiceName(serviceName: String) : T {
            this.serviceName = serviceName
            @Suppress("UNCHECKED_CAST")
            return this as T
        }

        fun setOnHandshakingListener(listener : suspend () -> Unit): T {
            this.onHandshakingListener = listener
            @Suppress("UNCHECKED_CAST")
            return this as T
        }
    }
}
