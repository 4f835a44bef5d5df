/*
 * Converts between hex text and byte arrays: toBytes pairs hex digits into bytes and skips
 * whitespace, and toHexString writes each byte as two lowercase digits.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util

import java.io.ByteArrayOutputStream

/**
 * 16進数表記の文字列をbyte配列に変換するなど、主にデバッグ用途で用いるヘルパークラスです。
 *
 */
object BinaryConverter {
    /**
     * 16進数表記の文字列を、それを表すbyte配列に変換します。<br>
     * "a1 b2 c3"というような空白の有無に関わらず変換可能です。
     *
     * @param hexString 16進数表記の文字列
     * @return byte配列
     */
    @JvmStatic
    fun toBytes(hexString: String): ByteArray {
        val stream = ByteArrayOutputStream()

        // flag is true while a high nibble waits in first for its low nibble.
        var flag = false
        var first = 0
        for (ichar in hexString) {
            val code = ichar.code
            if (ichar.isWhitespace()) {
                continue
            }
            // Only 0-9, A-F and a-f count as digits; any other non-whitespace character throws
            // NumberFormatException.
            val n = when (code) {
                in 48..57 -> code - 48
                in 65..70 -> code - 65 + 10
                in 97..102 -> code - 97 + 10
                else -> throw NumberFormatException()
            }
            // For "a1": 'a' sets first to 0xa0, then '1' ORs in 1, and 0xa1 is written.
            if (flag) {
                first = first or n
                stream.write(first and 0xff)
            } else {
                first = n shl 4
            }
            flag = flag.not()
        }
        // An odd digit count leaves an unpaired high nibble, so the call throws instead of
        // dropping it.
        if (flag) {
            throw NumberFormatException()
        }
        return stream.toByteArray()
    }

    /**
     * byte配列を表す16進数表記の文字列を返します。
     *
     * @param bytes byte配列
     * @return 16進数表記の文字列
     */
    @JvmStatic
    fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (it in bytes) {
            // Negative bytes also give two digits, e.g. -1 becomes ff.
            sb.append(String.format("%02x", it))
        }
        return sb.toString()
    }

}
