package jp.co.galmemex.biz.util.rfid.cipherlab

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.cipherlab.rfidapi.RfidManager
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The client app's side under Robolectric: binds MainService, says hello, calls functions by name
 * from a worker thread (as a binder thread would) while the main looper runs, and keeps the events.
 */
class ServiceClient(
    minVersion: Int = 1,
    maxVersion: Int = 3,
    extraJSON: String? = null,
    private val onEvent: (EventInfo) -> Unit = {}
) : IExternalServiceClientCallback.Stub() {
    val serviceController = Robolectric.buildService(MainService::class.java).create()
    val service: IExternalService =
        IExternalService.Stub.asInterface(serviceController.get().onBind(Intent()))
    val helloResult = HelloResult()
    val events = CopyOnWriteArrayList<EventInfo>()
    val startedActivities = CopyOnWriteArrayList<String>()

    init {
        service.hello(this, HelloRequest("ServiceClient", minVersion, maxVersion, extraJSON), helloResult)
    }

    override fun postEvent(info: EventInfo) {
        events.add(info)
        onEvent(info)
    }

    /** Answers startActivityForResult by starting the activity named in its params. */
    override fun reverseInvoke(functionName: String, rawParams: String): InvokeResult {
        if (functionName == "startActivityForResult") {
            val params = JSONObject(rawParams)
            val className = plain(params.get("className")) as String
            startedActivities.add(className)
            RuntimeEnvironment.getApplication().startActivity(
                Intent().setClassName(plain(params.get("packageName")) as String, className)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return InvokeResult()
    }

    /** Calls [name] with raw JSON params on a worker thread, running the main looper while it waits. */
    fun invoke(name: String, rawParams: String = "[]"): InvokeResult {
        var result: InvokeResult? = null
        val worker = Thread { result = service.invoke(name, rawParams) }
        worker.start()
        val looper = shadowOf(Looper.getMainLooper())
        while (worker.isAlive) {
            // Only while the call sleeps, waiting for the reader, so that broadcasts meet a ready connection.
            if (worker.state == Thread.State.TIMED_WAITING) looper.idle()
            Thread.sleep(5)
        }
        looper.idle()
        return result!!
    }

    /** Calls [name] with plain values, typed as the negotiated protocol wants. */
    fun call(name: String, vararg args: Any?): InvokeResult = invoke(name, params(JSONArray(args.toList())))

    /** The call's result value, or its exception as an AssertionError. */
    fun value(name: String, vararg args: Any?): Any? {
        val result = call(name, *args)
        if (result.exceptionClassName != null) {
            throw AssertionError("$name failed: ${result.exceptionClassName}: ${result.exceptionMessage}")
        }
        val json = result.resultJSON!!
        if (helloResult.usingProtocolVersion == 1) return JSONArray("[$json]").get(0)
        return plain(JSONObject(json))
    }

    /** The message of the call's exception. */
    fun error(name: String, vararg args: Any?): String? = call(name, *args).exceptionMessage

    /** Params of the events named [eventName], values unmarshalled. */
    fun eventParams(eventName: String): List<Map<String, Any?>> = events.filter { it.eventName == eventName }.map { info ->
        val json = JSONObject(info.eventParamJSON ?: "{}")
        json.keys().asSequence().associateWith { plain(json.get(it)) }
    }

    fun unbind() = serviceController.get().onUnbind(Intent())

    /** Plain JSON values as the negotiated protocol marshals them (typed objects from protocol 2 on). */
    fun params(values: JSONArray): String {
        if (helloResult.usingProtocolVersion == 1) return values.toString()
        val typed = JSONArray()
        for (i in 0 until values.length()) {
            val value = values.get(i)
            val type = when (value) {
                is Boolean -> "boolean"
                is Int, is Long -> "integer"
                is Number -> "number"
                JSONObject.NULL -> "null"
                else -> "string"
            }
            typed.put(JSONObject().put("type", type).put("value", value))
        }
        return typed.toString()
    }

    private fun plain(value: Any?): Any? =
        if (helloResult.usingProtocolVersion == 1 || value !is JSONObject) value
        else value.opt("value").takeIf { it != JSONObject.NULL }

    companion object {
        /** Grants the permission as the user would, fills the reader's field, connects (with reset) and forgets the events. */
        fun connected(vararg epcs: String): ServiceClient {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            RfidManager.clearField()
            epcs.forEach { RfidManager.putTag(it) }
            return ServiceClient().apply {
                value("connect", 1)
                events.clear()
            }
        }
    }
}
