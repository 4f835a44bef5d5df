/*
 * Drives MainService end to end through ServiceClient under Robolectric: each test binds a fresh
 * service, negotiates a protocol version through hello, then calls functions by name and checks
 * results, error messages and DeviceStateChanged events. Permission state comes from the shadow
 * application: a plain ServiceClient starts without WRITE_EXTERNAL_STORAGE, while
 * ServiceClient.connected grants it, connects with reset and clears the events. The file-log tests
 * place an ini file in the app's external documents folder before connecting, then inspect the
 * folder the log is written to.
 */
package jp.co.galmemex.biz.util.rfid.cipherlab

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Environment
import android.os.Looper
import com.cipherlab.rfidapi.RfidManager
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub
import jp.co.galmemex.biz.util.rfid.RequestPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The service's own jobs through MainService, the stub and invoke: hello, connection, settings, file log. */
@RunWith(RobolectricTestRunner::class)
class MainServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Message device functions give while no reader is connected, as disconnect and getRadioPower
     * show below.
     */
    private val err004 = "接続されていません。"
    /**
     * Message given for out-of-range or malformed parameters.
     */
    private val err005 = "パラメータが不正です。"

    /**
     * The "state" value of each DeviceStateChanged event, in posting order.
     */
    private fun states(client: ServiceClient) = client.eventParams("DeviceStateChanged").map { it["state"] }

    @Test
    fun helloNegotiatesAndGetVersionAnswersWithoutConnection() {
        val client = ServiceClient()
        // The client offers versions 1 to 3 and the service settles on 3; getVersion, plain or
        // with the "intrinsic." prefix, answers without any reader connection.
        assertEquals(3, client.helloResult.usingProtocolVersion)
        assertEquals(MainService::class.java.name, client.helloResult.serviceName)
        assertEquals("1.0.0", client.value("getVersion"))
        assertEquals("1.0.0", client.value("intrinsic.getVersion"))
    }

    @Test
    fun connectAsksForPermissionsPostsFindingThenConnectedAndRefusesASecondConnect() {
        val client = ServiceClient.connected()
        client.value("disconnect")
        // Drops the Disconnected event so only the reconnect's states are compared.
        client.events.clear()
        client.value("connect")
        assertEquals(listOf("Finding", "Connected"), states(client))
        // Two entries, one from the connect inside connected() and one from the reconnect, so each
        // connect starts the permission activity even with the permission already granted.
        assertEquals(List(2) { RequestPermissionActivity::class.java.name }, client.startedActivities)
        assertEquals("既に接続されています。", client.error("connect"))
    }

    @Test
    fun connectWithoutPermissionFailsBeforeAnyReaderConnection() {
        val client = ServiceClient()
        // Without the grant, connect fails before posting any state, and the reader stays
        // unconnected, so getRadioPower then gives err004.
        assertEquals("権限が許可されていません。", client.error("connect"))
        assertTrue(client.events.isEmpty())
        assertFalse(RequestPermissionActivity.isAllPermissionGranted(app))
        assertEquals(err004, client.error("getRadioPower"))
    }

    @Test
    fun requestPermissionActivityAsksForWhatIsMissingAndFinishesWithTheResult() {
        // setup() runs onCreate, which requests only the permission still missing.
        val activity = Robolectric.buildActivity(RequestPermissionActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The grant must come before the result is delivered, since the activity re-queries the
        // grants and ignores intArrayOf(0).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // With everything granted, a second activity finishes inside onCreate and requests
        // nothing.
        val again = Robolectric.buildActivity(RequestPermissionActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun connectWithResetPutsTheReaderDefaultsBack() {
        val client = ServiceClient.connected()
        client.value("setRadioPower", 12)
        client.value("disconnect")
        // connect with 0 keeps the earlier power of 12, while connect with 1 brings it back to 30.
        client.value("connect", 0)
        assertEquals(12.0, client.value("getRadioPower"))
        client.value("disconnect")
        client.value("connect", 1)
        assertEquals(30.0, client.value("getRadioPower"))
    }

    @Test
    fun disconnectPostsDisconnectedAndDeviceCallsNeedAConnection() {
        val client = ServiceClient()
        assertEquals(err004, client.error("disconnect"))
        // Functions under the "intrinsic." prefix also need a connection.
        assertEquals(err004, client.error("intrinsic.inventoryTag"))
        client.unbind()
        val connected = ServiceClient.connected()
        connected.value("disconnect")
        assertEquals(listOf("Disconnected"), states(connected))
        assertEquals(err004, connected.error("getQValue"))
    }

    @Test
    fun readerBroadcastsBeforeHelloAreIgnored() {
        // A service is bound but hello is never called; the test passes only if the reader
        // broadcasts and the looper run that delivers them throw nothing.
        Robolectric.buildService(MainService::class.java).create().get().onBind(Intent())
        app.sendBroadcast(Intent("com.cipherlab.rfidservice.SERVICE_CONNECTED"))
        app.sendBroadcast(Intent("com.cipherlab.rfidservice.SERVICE_TAG_DATA").putExtra("type", 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unbindDisposesTheControllerTheStubAndTheReceiver() {
        val client = ServiceClient.connected()
        val stub = client.service as ExternalServiceStub
        assertFalse(client.unbind())
        // Unbinding resets the stub's negotiated version to 0, unregisters every receiver, and
        // later calls come back as an AssertionError in the result, as a stub without a negotiated
        // version answers.
        assertEquals(0, stub.usingProtocolVersion)
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        assertTrue(client.events.isEmpty())
        assertEquals(AssertionError::class.java.name, client.call("getVersion").exceptionClassName)
    }

    @Test
    fun readerSettingsAreSetAndReadBack() {
        val client = ServiceClient.connected()
        client.value("setRadioChannel", 5)
        assertEquals(5, client.value("getRadioChannel"))
        client.value("setRadioPower", 20)
        assertEquals(20.0, client.value("getRadioPower"))
        assertEquals(0, client.value("getMaxRadioPower"))
        client.value("setQValue", 7)
        assertEquals(7, client.value("getQValue"))
        client.value("setSessionFlag", 2)
        assertEquals(2, client.value("getSessionFlag"))
        assertEquals(100, client.value("getBatteryLevel"))
        client.value("setTriggerReaderMode", 1)
        client.value("setTriggerMode", 4)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        client.value("setBuzzerVolume", 50)
        // Volume 50 is scaled against the DTMF stream maximum with integer division, and reading
        // it back gives 46, so the percentage does not survive the round trip exactly.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_DTMF) * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_DTMF))
        assertEquals(46, client.value("getBuzzerVolume"))
    }

    @Test
    fun readerSettingsRefuseValuesOutOfRange() {
        val client = ServiceClient.connected()
        // Each pair lies just past an accepted value, such as 4 and 31 for power, and every one
        // must give err005.
        listOf(
            "setRadioChannel" to -1, "setRadioPower" to 4, "setRadioPower" to 31, "setQValue" to -1, "setQValue" to 16,
            "setBuzzerVolume" to -1, "setBuzzerVolume" to 101, "setSessionFlag" to -1, "setSessionFlag" to 4,
            "setTriggerReaderMode" to 2, "setTriggerMode" to 3
        ).forEach { (name, value) -> assertEquals("$name($value)", err005, client.error(name, value)) }
        // Power is still the 30 set by connect with reset, proving the refused calls changed
        // nothing.
        assertEquals(30.0, client.value("getRadioPower"))
    }

    @Test
    fun intrinsicFunctionsReachTheMidLevelApi() {
        val client = ServiceClient.connected()
        // Intrinsic functions return the mid-level result as is (true here, false for
        // setInventoryReportMode) but still check ranges, and a misspelt name is reported as not
        // defined.
        assertEquals(true, client.value("intrinsic.setBuzzerVolume", 20))
        client.value("intrinsic.setRadioPower", 25)
        assertEquals(25.0, client.value("getRadioPower"))
        assertEquals(25.0, client.value("intrinsic.getRadioPower"))
        assertEquals(false, client.value("intrinsic.setInventoryReportMode", 1, 1))
        assertEquals(err005, client.error("intrinsic.setQValue", 16))
        assertEquals("function 'intrinsic.setInventoryReportModes' is not defined.",
            client.error("intrinsic.setInventoryReportModes"))
    }

    @Test
    fun fileLogIsWrittenWhenTheIniTurnsItOnAndOldLogsArePruned() {
        val documents = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        val logs = File(documents, "logs")
        ServiceClient.connected().unbind()
        // Without the ini, logging stays off and no logs folder is made.
        assertFalse(logs.exists())

        // The ini turns logging on and keeps at most two files; of the three old logs the two
        // lowest-named are removed, leaving old[2] plus the new log, whose timestamped name sorts
        // after it.
        File(documents, "RFIDExtensionCipherLab.ini").writeText("RfidExtensionLog:1\nLogFileCountMax:2\n")
        logs.mkdirs()
        val old = listOf("log_20200101_000000_000.log", "log_20200102_000000_000.log", "log_20200103_000000_000.log")
        old.forEach { File(logs, it).writeText("old") }
        ServiceClient.connected().value("getQValue")

        val names = logs.list()!!.sorted()
        assertEquals(2, names.size)
        assertEquals(old[2], names[0])
        val log = File(logs, names[1]).readText()
        assertTrue(log, log.contains("DBMODE:: LogOpen"))
        assertTrue(log, log.contains("DBMODE:: getQValue:in"))
    }

    @Test
    fun fileLogFallsBackToLogs1WhenLogsIsAFile() {
        val documents = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        File(documents, "RFIDExtensionCipherLab.ini").writeText("RfidExtensionLog:1\n")
        // A plain file named logs blocks the folder, so the log goes to logs_1 and the file is
        // left untouched.
        File(documents, "logs").writeText("not a folder")
        ServiceClient.connected().value("getQValue")

        val names = File(documents, "logs_1").list()!!
        assertEquals(1, names.size)
        assertTrue(names[0], names[0].matches(Regex("log_\\d{8}_\\d{6}_\\d{3}\\.log")))
        assertTrue(File(documents, "logs_1/" + names[0]).readText().contains("DBMODE:: getQValue:in"))
        assertEquals("not a folder", File(documents, "logs").readText())
    }
}
