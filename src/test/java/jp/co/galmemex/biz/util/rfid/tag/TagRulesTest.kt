/*
 * Unit tests run each tag rule on fixed inputs and share no state, so any test can run alone.
 * Encoding is checked in both directions: an encoded EPC must parse back to its code, and parsed
 * fields must match the expected code, indicator, serial and header.
 */
package jp.co.galmemex.biz.util.rfid.tag

import jp.co.galmemex.biz.util.rfid.cipherlab.api.HardwareController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tag rules the jobs rest on: SGTIN-96 decoding and encoding, check digits, EPC text, the tag store. */
class TagRulesTest {

    @Test
    fun parseReadsEveryPartition() {
        // partition to (EPC with filter 0 and serial 7, indicator, JAN with its check digit)
        mapOf(
            0 to "300072FA6468504000000007" to "1234567890128",
            1 to "30054B230CE3830000000007" to "4444444444420",
            2 to "300908E8D71C1E8000000007" to "4444444444222",
            3 to "300DA7DAF1C1318000000007" to "4444444442228",
            4 to "301153158E0BEF8000000007" to "4444444422220",
            5 to "30150F4470775B8000000007" to "4444444222226",
            6 to "3019B20704A9938000000007" to "4444442222228"
        ).forEach { (partitionAndEpc, jan) ->
            val tag = SGTIN96Tag.parse(partitionAndEpc.second.lowercase())!!
            // Each EPC is lowercased before parsing, so parse must accept lowercase hex. The
            // message names the partition whose case failed.
            assertEquals("partition ${partitionAndEpc.first}", jan, tag.jan)
            assertEquals("1", tag.indicator)
            assertEquals(7L, tag.serial)
            assertEquals(0x30, tag.epcHeader)
        }
    }

    @Test
    fun parseRejectsWhatIsNotSgtin96() {
        assertNull(SGTIN96Tag.parse(null as String?))
        // This has 22 hex digits, two short of the 24 that a 96-bit EPC needs.
        assertNull(SGTIN96Tag.parse("3074257BF7194E4000001A"))
        // The length is right, but G is not a hex digit.
        assertNull(SGTIN96Tag.parse("3074257BF7194E4000001A8G"))
        // The first byte is 0x31, not the SGTIN-96 header 0x30.
        assertNull(SGTIN96Tag.parse("3174257BF7194E4000001A85"))
        // The second byte 0x1C puts 111 in the partition bits. SGTIN-96 defines partitions only
        // from 0 to 6.
        assertNull(SGTIN96Tag.parse("301C00000000000000000000"))
        // partition 3 with a 30-bit company number of ten digits
        assertNull(SGTIN96Tag.parse("300FFFFFFFC0000000000000"))
    }

    @Test
    fun toFilterEpcEncodesSevenAndNineDigitCompanyPrefixes() {
        val seven = SGTIN96Tag.toFilterEPC("4912345678904", 1)
        assertEquals("30352BD364424C8000000000", seven)
        assertEquals("4912345678904", SGTIN96Tag.parse(seven).jan)
        // A 12-digit code is accepted as well. Parsing it back gives 13 digits, with the check
        // digit 6 appended.
        val nine = SGTIN96Tag.toFilterEPC("456789012345", 1)
        assertEquals("302DB3A0C140564000000000", nine)
        assertEquals("4567890123456", SGTIN96Tag.parse(nine).jan)
        // This code has the same length as the accepted one above, yet it is refused, so rejection
        // turns on the digits themselves.
        assertThrows(IllegalArgumentException::class.java) { SGTIN96Tag.toFilterEPC("4601234567890", 0) }
        // Letters in the code surface as NumberFormatException.
        assertThrows(NumberFormatException::class.java) { SGTIN96Tag.toFilterEPC("49ABC", 0) }
    }

    @Test
    fun checkDigitAndBitReading() {
        // Weights 1 and 3 alternate from the left: 1+6+3+12+5+18+7+24+9+0+1+6 = 92, and 10 - 2 =
        // 8.
        assertEquals("8", ParserUtil.modulus10weight3("123456789012"))
        assertEquals("4", ParserUtil.modulus10weight3("490123456789"))
        assertEquals(0x30L, ParserUtil.getLongFromBytes(byteArrayOf(0x30, 0x74), 0, 8))
        // Bits count from the most significant bit of the first byte. 0x3074 is 0011000001110100,
        // so bits 11 to 13 are 101, which is 5.
        assertEquals(0x5L, ParserUtil.getLongFromBytes(byteArrayOf(0x30, 0x74), 11, 3))
        assertEquals(0x30, Tag.getEpcHeader("3074"))
    }

    @Test
    fun toBytesDecodeKeepsPrintableBytesAndMarksTheRest() {
        // The space between hex pairs is skipped.
        assertEquals("AB", String(HardwareController.toBytesDecode("41 42")))
        // 0x0A and 0x80 fall outside printable ASCII and become X, while 0x7E stays as a tilde.
        assertEquals("X~X", String(HardwareController.toBytesDecode("0a7e80")))
        // An odd count of hex digits throws.
        assertThrows(NumberFormatException::class.java) { HardwareController.toBytesDecode("414") }
        assertThrows(NumberFormatException::class.java) { HardwareController.toBytesDecode("4G") }
    }

    @Test
    fun tagStoreAddsOnlyTagsThatAreNeitherPresetNorScanned() {
        val presets = mutableSetOf("A")
        val store = TagStore(presets)
        assertFalse(store.add("A"))
        assertTrue(store.add("B"))
        assertFalse(store.add("B"))
        assertEquals(setOf("B"), store.scannedTags)
        presets.add("C")
        // The store reads the same preset set it was given, so a preset added after construction
        // still blocks that tag.
        assertFalse(store.add("C"))
        // Two presets (A and C) plus one scanned tag (B) make 3, so the count spans both sets.
        assertEquals(3, store.tagCount)
    }
}
