package jp.co.galmemex.biz.util.rfid.cipherlab

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainServiceTest {

    @Test
    fun helloNegotiatesAndGetVersionAnswersTheManifestVersion() {
        val client = ServiceClient()
        assertEquals(3, client.helloResult.usingProtocolVersion)
        assertEquals("1.0.0", client.value("getVersion"))
    }
}
