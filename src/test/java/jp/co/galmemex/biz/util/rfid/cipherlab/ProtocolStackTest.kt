/*
 * Tests ExternalServiceStub directly, without MainService: stub() builds one whose handshake
 * listener registers Holder's @Invocable methods under the "h." prefix, then calls hello with the
 * given version range and a Callback that records events and answers reverse calls with a fixed
 * result. Tests then invoke by name with raw JSON, checking that protocol 1 takes and gives plain
 * JSON and protocol 3 typed objects, that @ProtocolVersion decides which functions exist at the
 * negotiated version, and that failures come back inside InvokeResult. Parcel round trips and
 * BinaryConverter's hex handling are checked on their own.
 */
package jp.co.galmemex.biz.util.rfid.cipherlab

import android.os.Parcel
import android.os.RemoteException
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.ProtocolVersion
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.CRSExternalException
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult
import kotlinx.parcelize.parcelableCreator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The protocol stack's rules: negotiation, marshalling, function lookup, events, reverse calls and parcels. */
@RunWith(RobolectricTestRunner::class)
class ProtocolStackTest {

    /**
     * Implements Disposable so that stub.dispose can be seen reaching the registered object.
     */
    class Holder : Disposable {
        var disposed = false

        /**
         * The default for b makes a one-argument call valid: "[2]" gives 2 + 1 = 3 under protocol
         * 1.
         */
        @Invocable
        fun add(a: Int, b: Int = 1): Int = a + b

        /**
         * Exposed under the given name, so callers use "h.isSet" and not the method name.
         */
        @Invocable(name = "isSet")
        fun flag(value: Boolean): Boolean = value

        /**
         * Throws with method "fail", code 12 and message "boom", the message invoke must pass
         * back.
         */
        @Invocable
        fun fail(): Unit = throw CRSExternalException("fail", 12, "boom")

        /**
         * Present only from protocol 2 on, so undefined when version 1 is negotiated.
         */
        @Invocable
        @ProtocolVersion(value = 2)
        fun sinceTwo() = "two"

        /**
         * Present from protocol 1 and gone at 3, so undefined when version 3 is negotiated.
         */
        @Invocable
        @ProtocolVersion(value = 1, deleted = 3)
        fun untilThree() = "one"

        fun hidden() = "hidden"

        override fun dispose() {
            disposed = true
        }
    }

    class Callback(private val answer: InvokeResult = InvokeResult()) : IExternalServiceClientCallback.Stub() {
        val events = mutableListOf<EventInfo>()
        var lastParams: String? = null
        /**
         * Always returns the fixed answer and keeps the raw params so tests can check how they
         * were marshalled.
         */
        override fun reverseInvoke(functionName: String, rawParams: String) = answer.also { lastParams = rawParams }
        override fun postEvent(info: EventInfo) {
            events.add(info)
        }
    }

    private val holder = Holder()

    private fun stub(min: Int, max: Int, callback: Callback = Callback(), extra: String? = null): Pair<ExternalServiceStub, HelloResult> {
        // lateinit because the listener refers to the stub being built; it runs only during hello,
        // after stub is assigned.
        lateinit var stub: ExternalServiceStub
        stub = ExternalServiceStub.Builder(RuntimeEnvironment.getApplication()).setServiceName("test")
            .setOnHandshakingListener { stub.functionStore.add(holder, "h.") }.build()
        val result = HelloResult()
        stub.hello(callback, HelloRequest("client", min, max, extra), result)
        return stub to result
    }

    @Test
    fun helloPicksTheHighestCommonVersionOrZero() {
        // The stub supports 1 to 3 and picks the highest version both sides share: [1,3] and [2,5]
        // give 3, [1,2] gives 2, and [4,5] shares none, giving 0. The name is still returned, but
        // calls then fail with AssertionError.
        assertEquals(3, stub(1, 3).second.usingProtocolVersion)
        assertEquals(3, stub(2, 5).second.usingProtocolVersion)
        assertEquals(2, stub(1, 2).second.usingProtocolVersion)
        val (none, result) = stub(4, 5)
        assertEquals(0, result.usingProtocolVersion)
        assertEquals("test", result.serviceName)
        assertEquals(AssertionError::class.java.name, none.invoke("h.add", "[1]").exceptionClassName)
    }

    @Test
    fun helloKeepsItsParamsAndRefusesParamsThatAreNotAnArray() {
        // Hello's extra JSON is kept as an array, null becomes an empty array, and a JSON object
        // is refused with an exception.
        assertEquals(true, stub(1, 3, extra = "[true, 2]").first.helloParams.getBoolean(0))
        assertEquals(0, stub(1, 3).first.helloParams.length())
        assertThrows(RuntimeException::class.java) { stub(1, 3, extra = "{}") }
    }

    @Test
    fun protocolOneTakesAndGivesPlainJson() {
        val (stub, _) = stub(1, 1)
        assertEquals("3", stub.invoke("h.add", "[2]").resultJSON)
        assertEquals("5", stub.invoke("h.add", "[2, 3]").resultJSON)
        assertEquals("true", stub.invoke("h.isSet", "[\"false\"]").resultJSON)
        assertEquals("false", stub.invoke("h.isSet", "[0]").resultJSON)
        // Protocol 1 results are JSON text, so a string comes back quoted.
        assertEquals("\"one\"", stub.invoke("h.untilThree", "[]").resultJSON)
        assertEquals("function 'h.sinceTwo' is not defined.", stub.invoke("h.sinceTwo", "[]").exceptionMessage)
    }

    @Test
    fun protocolThreeTakesAndGivesTypedValues() {
        val (stub, _) = stub(1, 3)
        // Each argument is a typed object; the string "4" is converted to Int, 3 + 4 = 7, and the
        // result is wrapped with its type.
        assertEquals("""{"type":"integer","value":7}""",
            stub.invoke("h.add", """[{"type":"integer","value":3},{"type":"string","value":"4"}]""").resultJSON)
        assertEquals("""{"type":"string","value":"two"}""", stub.invoke("h.sinceTwo", "[]").resultJSON)
        assertEquals("function 'h.untilThree' is not defined.", stub.invoke("h.untilThree", "[]").exceptionMessage)
        assertEquals("function 'h.hidden' is not defined.", stub.invoke("h.hidden", "[]").exceptionMessage)
        // A bare number is not a typed object, so protocol 3 refuses "[3]" although protocol 1
        // accepts "[2]".
        assertEquals(IllegalArgumentException::class.java.name, stub.invoke("h.add", "[3]").exceptionClassName)
    }

    @Test
    fun invokeReportsBadCallsAndTheFunctionsOwnException() {
        val (stub, _) = stub(1, 1)
        val tooMany = stub.invoke("h.add", "[1, 2, 3]")
        assertEquals(IllegalArgumentException::class.java.name, tooMany.exceptionClassName)
        // The message gives the argument count against the most parameters add takes.
        assertEquals("too many arguments(args=3, max=2).", tooMany.exceptionMessage)
        // An empty array leaves a without a value, and a has no default.
        assertEquals(IllegalArgumentException::class.java.name, stub.invoke("h.add", "[]").exceptionClassName)
        assertEquals("invalid parameter JSON format.", stub.invoke("h.add", "{}").exceptionMessage)
        // The message names the function, the parameter and the Kotlin type the value could not
        // become.
        assertEquals("Unmarshalling 'h.add.param1' to 'kotlin.Int' is failed.", stub.invoke("h.add", "[\"x\"]").exceptionMessage)
        val failed = stub.invoke("fail", "[]")
        // Lookup uses the full registered name, so "fail" without the prefix is undefined.
        assertEquals("function 'fail' is not defined.", failed.exceptionMessage)
        val thrown = stub.invoke("h.fail", "[]")
        // An exception thrown by the function itself comes back with its own class and message.
        assertEquals(CRSExternalException::class.java.name, thrown.exceptionClassName)
        assertEquals("boom", thrown.exceptionMessage)
    }

    @Test
    fun functionStoreFindsTheHolderAndDisposeDisposesIt() {
        val (stub, _) = stub(1, 3)
        // find returns the registered instance of the class, or null when none is registered.
        assertSame(holder, stub.functionStore.find(Holder::class.java))
        assertNull(stub.functionStore.find(String::class.java))
        // dispose reaches the holder through the function store and resets the negotiated version
        // to 0.
        stub.dispose()
        assertTrue(holder.disposed)
        assertEquals(0, stub.usingProtocolVersion)
    }

    @Test
    fun postEventMarshallsParamsAndTheV1FormIsConverted() {
        val callback = Callback()
        val (stub, _) = stub(1, 3, callback)
        // Map params are marshalled as typed objects and the target is passed along with them.
        assertTrue(stub.postEvent("Tick", mapOf("n" to 1, "s" to "a"), "target"))
        @Suppress("DEPRECATION")
        assertTrue(stub.postEvent(EventInfo("Old", """{"n":2.5}""")))
        // With no params the event carries null rather than an empty object.
        stub.postEvent("Bare")
        assertEquals(listOf("Tick", "Old", "Bare"), callback.events.map { it.eventName })
        assertEquals("""{"n":{"type":"integer","value":1},"s":{"type":"string","value":"a"}}""", callback.events[0].eventParamJSON)
        assertEquals("target", callback.events[0].eventTarget)
        assertEquals("""{"n":{"type":"number","value":2.5}}""", callback.events[1].eventParamJSON)
        assertNull(callback.events[2].eventParamJSON)
    }

    @Test
    fun reverseInvokeGivesTheClientsResultOrItsException() {
        val answered = Callback(InvokeResult("""{"type":"integer","value":5}"""))
        val (stub, _) = stub(1, 3, answered)
        // The client's typed integer answer is unmarshalled to the Long 5, and the params were
        // sent typed.
        assertEquals(5L, stub.reverseInvoke("ask", mapOf("q" to true)))
        assertEquals("""{"q":{"type":"boolean","value":true}}""", answered.lastParams)
        // The default Callback answers with an empty InvokeResult, which gives null.
        assertNull(stub(1, 3).first.reverseInvoke("ask", emptyMap()))
        val failing = stub(1, 3, Callback(InvokeResult(IllegalStateException("no")))).first
        // An exception in the client's result is rethrown here as a RemoteException with the same
        // message.
        assertEquals("no", assertThrows(RemoteException::class.java) { failing.reverseInvoke("ask", emptyMap()) }.message)
    }

    private fun <T> parcelled(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        write(parcel)
        // Rewinds so reading starts at the first value written.
        parcel.setDataPosition(0)
        return read(parcel).also { parcel.recycle() }
    }

    @Test
    fun resultsSurviveAParcelRoundTrip() {
        val ok = parcelled({ InvokeResult("42").writeToParcel(it, 0) }, { parcelableCreator<InvokeResult>().createFromParcel(it) })
        assertEquals(InvokeResult("42"), ok)
        val failed = parcelled({ InvokeResult(CRSExternalException("m", 9, "bad")).writeToParcel(it, 0) },
            { parcelableCreator<InvokeResult>().createFromParcel(it) })
        assertEquals(listOf(CRSExternalException::class.java.name, "bad", "m", 9),
            listOf(failed.exceptionClassName, failed.exceptionMessage, failed.exceptionMethod, failed.exceptionCode))
        val hello = HelloResult("s", 1, 3, 2, 0, "[1]")
        assertEquals(hello, parcelled({ hello.writeToParcel(it, 0) }, { parcelableCreator<HelloResult>().createFromParcel(it) }))
        // A parcel holding only the name and four ints, without the trailing string, still reads,
        // giving null for that string.
        val old = parcelled({ p -> p.writeString("s"); repeat(4) { p.writeInt(2) } }, { parcelableCreator<HelloResult>().createFromParcel(it) })
        assertEquals(HelloResult("s", 2, 2, 2, 2, null), old)
    }

    @Test
    fun binaryConverterReadsHexWithSpacesAndRefusesTheRest() {
        // Spaces are dropped before the digits are taken in pairs, so "a 1 0F 7b" reads as a1 0f
        // 7b; an odd digit count or a non-hex digit throws.
        assertArrayEquals(byteArrayOf(0xa1.toByte(), 0x0F, 0x7b), BinaryConverter.toBytes("a 1 0F 7b"))
        assertThrows(NumberFormatException::class.java) { BinaryConverter.toBytes("a1b") }
        assertThrows(NumberFormatException::class.java) { BinaryConverter.toBytes("g0") }
        // Each byte becomes two lower-case digits: -1 gives ff and 10 gives 0a.
        assertEquals("ff000a", BinaryConverter.toHexString(byteArrayOf(-1, 0, 10)))
    }
}
