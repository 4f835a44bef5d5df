package jp.co.galmemex.biz.util.rfid.cipherlab

import android.Manifest
import com.cipherlab.rfidapi.RfidManager
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A client app under Robolectric: places the tags of -Dtags (comma-separated EPC hex) in the reader's field,
 * binds MainService and makes the calls of -Dcalls (one a line: a function name, then its parameters as a JSON
 * array), printing each result and every event posted to it.
 *
 *     mvn -q test -Dtest=ExampleClient -Dcalls=example/calls.txt -Dtags=3074257BF7194E4000001A85
 */
@RunWith(RobolectricTestRunner::class)
class ExampleClient {
    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        RfidManager.clearField()
        System.getProperty("tags", "").split(",").filter { it.isNotBlank() }.forEach { RfidManager.putTag(it.trim()) }

        val client = ServiceClient { println("event ${it.eventName} ${it.eventParamJSON}") }
        println("hello: protocol ${client.helloResult.usingProtocolVersion}")
        File(System.getProperty("calls", "example/calls.txt")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val name = line.trim().substringBefore(' ')
            val result = client.invoke(name, client.params(JSONArray(line.trim().substringAfter(' ', "[]"))))
            println("$name -> " + (result.exceptionClassName?.let { "$it: ${result.exceptionMessage}" } ?: result.resultJSON))
        }
        client.unbind()
    }
}
