/*
 * Runs the tag functions through ServiceClient against the tags that ServiceClient.connected puts
 * in the RfidManager field. Inventory and reads post one ReadTag event per tag, and the helpers
 * collect those events and clear them, so each step sees only its own. Tests cover tag decoding,
 * the access-once list, bank reads with offsets in 16-bit words, bit masks, and how writes, locks
 * and kills change what later reads and inventories return.
 */
package jp.co.galmemex.biz.util.rfid.cipherlab

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The tag jobs from invoke down to the stand-in reader and back as ReadTag events. */
@RunWith(RobolectricTestRunner::class)
class TagJobsTest {
    private val sgtin = "3074257BF7194E4000001A85"
    private val other = "E2000017221101441890ABCD"
    private val err005 = "パラメータが不正です。"
    private val err007 = "タグへのアクセスに失敗しました。"

    /**
     * Clears the events after collecting them so the next call starts from none.
     */
    private fun ServiceClient.readTags(): List<Map<String, Any?>> = eventParams("ReadTag").also { events.clear() }

    private fun ServiceClient.inventory(): List<Any?> {
        value("inventoryTag")
        return readTags().map { it["epc"] }
    }

    private fun ServiceClient.read(bank: Int, wordOffset: Int, wordCount: Int, password: String = ""): List<Any?> {
        value("startReadTag", bank, wordOffset, wordCount, password)
        return readTags().map { it["data"] }
    }

    @Test
    fun inventoryReportsEachTagInTheField() {
        // The lower-case EPC comes back in upper case, tags come back in the order they were
        // placed, each with RSSI -50.0 and empty data, and without tag decode there is no detail.
        val client = ServiceClient.connected(sgtin.lowercase(), other)
        client.value("inventoryTag")
        val tags = client.readTags()
        assertEquals(listOf(sgtin, other), tags.map { it["epc"] })
        assertEquals(listOf(-50.0, -50.0), tags.map { it["rssi"] })
        assertEquals(listOf("", ""), tags.map { it["data"] })
        assertNull(tags[0]["detail"])
    }

    @Test
    fun tagDecodeAddsTheSgtinDetailAndDecodeTypeAddsTheEpcText() {
        val client = ServiceClient.connected(sgtin, "41424344")
        client.value("setTagDecode", true)
        client.value("setDecodeTagEPC", 61441)
        client.value("inventoryTag")
        // Only the SGTIN tag gets a detail object; the four-byte EPC gets decodedata only.
        val (decoded, plain) = client.readTags()
        val detail = JSONObject(decoded["detail"] as String)
        assertEquals(48, detail.getInt("header"))
        assertEquals("8", detail.getString("indicator"))
        assertEquals("0614141123452", detail.getString("jan"))
        assertEquals(6789, detail.getLong("serial"))
        assertEquals("0t%{XXN@XXXX", decoded["decodedata"])
        assertNull(plain["detail"])
        assertEquals("ABCD", plain["decodedata"])
    }

    @Test
    fun tagAccessOnceReportsNoTagTwiceUntilTheListIsCleared() {
        val client = ServiceClient.connected(sgtin, other)
        assertEquals(false, client.value("isTagAccessOnce"))
        client.value("setTagAccessOnce", true)
        assertEquals(true, client.value("isTagAccessOnce"))
        assertEquals(listOf(sgtin, other), client.inventory())
        // Both tags were accessed once already, so the second inventory reports none until the
        // list is cleared.
        assertEquals(emptyList<Any?>(), client.inventory())
        client.value("clearAccessTagList")
        assertEquals(listOf(sgtin, other), client.inventory())
    }

    @Test
    fun startReadTagReportsTheBankDataAndRefusesBadArguments() {
        val client = ServiceClient.connected(sgtin)
        // Bank 1 has two words before the EPC (read(1, 1, 7) shows "3000" ahead of it), so word 4
        // starts at EPC hex digit 8 and two 16-bit words cover digits 8 to 15.
        assertEquals(listOf(sgtin.substring(8, 16)), client.read(1, 4, 2))
        assertEquals(listOf("3000$sgtin"), client.read(1, 1, 7))
        // Bank 0 reads zeros until a password is written there; bank 2 gives the same four bytes
        // for every tag here.
        assertEquals(listOf("00000000"), client.read(0, 2, 2))
        assertEquals(listOf("E2801100"), client.read(2, 0, 2, "1234ABCD"))
        // The access password given to the read must not appear in any log line.
        assertFalse(ShadowLog.getLogs().any { "1234ABCD" in it.msg })
        client.value("stopAccessTag")
        // Bank 4 and a negative bank, offset or count are each refused.
        listOf(arrayOf(4, 0, 1), arrayOf(-1, 0, 1), arrayOf(3, -1, 1), arrayOf(3, 0, -1))
            .forEach { assertEquals(err005, client.error("startReadTag", *it)) }
    }

    @Test
    fun maskReportsOnlyMatchingTagsUntilCleared() {
        val client = ServiceClient.connected(sgtin, other, "3075000000000000000000FF")
        // Bank 1 bit 32 is the EPC's first bit, so the mask matches EPCs starting with 3074 and
        // the 3075 tag is left out.
        assertEquals(true, client.value("setMask", 1, 32, 16, "3074"))
        assertEquals(listOf(sgtin), client.inventory())
        client.value("clearMask")
        assertEquals(3, client.inventory().size)
        // A 15-bit length with four hex digits is refused.
        assertEquals(err005, client.error("setMask", 1, 32, 15, "3074"))
    }

    @Test
    fun maskBitsFollowTheOffsetInsideAByte() {
        val client = ServiceClient.connected("3ABC00", "4ABC0F", "3ABD00", "3ABC80")
        // bits 36 to 51 of the EPC bank: the low half of the EPC's first byte, its second byte, the high half of its third
        client.value("setMask", 1, 36, 16, "0ABC00")
        assertEquals(listOf("3ABC00", "4ABC0F"), client.inventory())
        client.value("setMask", 3, 0, 16, "0000")
        assertEquals(emptyList<Any?>(), client.inventory())
        assertEquals(listOf("0000", "0000", "0000", "0000"), client.read(3, 0, 1))
    }

    @Test
    fun writeSingleTagWritesWordsThatReadBack() {
        val client = ServiceClient.connected(sgtin)
        client.value("writeSingleTag", 3, 1, "1234 abcd", sgtin)
        // Two words are written at word 1, spaces and lower case accepted, so reading four words
        // shows words 0 and 3 still zero.
        assertEquals(listOf("00001234ABCD0000"), client.read(3, 0, 4))
        // Bad hex has its own message, while a tag not in the field or an offset past the bank
        // gives err007.
        assertEquals("書き込むデータが不正です。", client.error("writeSingleTag", 3, 0, "12G4", sgtin))
        assertEquals(err007, client.error("writeSingleTag", 3, 0, "1234", other))
        assertEquals(err007, client.error("writeSingleTag", 3, 16, "1234", sgtin))
    }

    @Test
    fun lockedBankTakesWritesOnlyWithTheAccessPassword() {
        val client = ServiceClient.connected(sgtin)
        // Stores the access password in bank 0 words 2 and 3, where read(0, 2, 2) found zeros.
        client.value("writeSingleTag", 0, 2, "1234ABCD", sgtin)
        assertEquals(err007, client.error("lockSingleTag", 0x40, 1, sgtin))
        client.value("lockSingleTag", 0x40, 1, sgtin, "1234ABCD")
        // While locked, writes to bank 3 need the password; once unlocked with 0, a write without
        // it works again.
        assertEquals(err007, client.error("writeSingleTag", 3, 0, "1111", sgtin))
        client.value("writeSingleTag", 3, 0, "2222", sgtin, "1234ABCD")
        assertEquals(listOf("2222"), client.read(3, 0, 1))
        client.value("lockSingleTag", 0x40, 0, sgtin, "1234ABCD")
        client.value("writeSingleTag", 3, 0, "3333", sgtin)
        // Only the 0x40 mask and the actions 0 and 1 used above are accepted; 0x04 and 4 give
        // err005.
        assertEquals(err005, client.error("lockSingleTag", 0x04, 1, sgtin))
        assertEquals(err005, client.error("lockSingleTag", 0x40, 4, sgtin))
    }

    @Test
    fun killedTagLeavesTheField() {
        val client = ServiceClient.connected(sgtin, other)
        // Stores 00C0FFEE in bank 0 words 0 and 1, and killSingleTag then accepts the six-digit
        // C0FFEE while a different value gives err007.
        client.value("writeSingleTag", 0, 0, "00C0FFEE", other)
        assertEquals(err007, client.error("killSingleTag", other, "0BADF00D"))
        client.value("killSingleTag", other, "C0FFEE")
        assertEquals(listOf(sgtin), client.inventory())
        assertFalse(client.inventory().contains(other))
    }
}
