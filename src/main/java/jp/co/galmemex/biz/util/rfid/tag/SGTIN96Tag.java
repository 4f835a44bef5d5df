/*
 * Converts between 96-bit SGTIN EPC values and JAN codes. parse(String) accepts exactly 24 hex
 * digits and turns them into 12 bytes for parse(byte[]). parse(byte[]) reads the header,
 * partition, company prefix, indicator plus item reference, and serial bit by bit with ParserUtil,
 * then rebuilds a 13-digit JAN with a computed check digit. toFilterEPC goes the other way for 7-
 * or 9-digit company prefixes: it ORs filter, partition, and shifted company and item bits into a
 * 12-byte array and returns it as uppercase hex. leftShift and toHexString serve that encoding.
 */
package jp.co.galmemex.biz.util.rfid.tag;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SGTIN96 format tag
 */
public class SGTIN96Tag extends Tag {

    /** SGTIN 文字列パターン */
    private static final Pattern SGTIN96_TAG_STR_PATTERN = Pattern.compile("[0-9A-Fa-f]{24}+");

    /** JAN 7digitパターン */
    private static final Pattern SGTIN96_TAG_JAN_7DIGIT_PATTERN = Pattern.compile("(^45[0-5]|^49[0-9]).+$");

    /** JAN 9digitパターン */
    private static final Pattern SGTIN96_TAG_JAN_9DIGIT_PATTERN = Pattern.compile("^45[6-9].+$");

    /** インジケータ */
    public final String indicator;

    /** JAN */
    public final String jan;

    /** シリアル */
    public final long serial;

    /**
     * parse hex string to SGTIN96 tag object.
     *
     * @param epcTagHexStr tag(hex string)
     * @return tag object or null when not SGTIN96 format.
     */
    public static SGTIN96Tag parse(String epcTagHexStr) {

        if (epcTagHexStr == null) {
            return null;
        }

        // matches() requires the whole string to be exactly 24 hex digits; anything else returns
        // null.
        Matcher matcher = SGTIN96_TAG_STR_PATTERN.matcher(epcTagHexStr);
        if (!matcher.matches()) {
            return null;
        }

        byte[] bytes = new byte[12];
        for (int i = 0; i < bytes.length; i++) {
            String s = epcTagHexStr.substring(i * 2, (i + 1) * 2);
            // Each pair of characters becomes one byte; parseInt yields 0 to 255 and the cast
            // keeps the low 8 bits.
            bytes[i] = (byte)Integer.parseInt(s, 16);
        }
        return parse(bytes);
    }

    /**
      * @param data array.
      * @return hex string(%02X：英大文字。例：0F).
      */
    public static String toHexString(byte[] data) {
        int len = data.length;
        if (len == 0) {
            return "";
        } else if (len == 1) {
            return String.format("%02X", data[0]);
        }

        // Each byte is written as two uppercase digits with no separator; Formatter adds 256 to a
        // negative Byte, so 0xFF gives "FF" and {0x30, 0x0F} gives "300F".
        StringBuilder sb = new StringBuilder(len * 3 - 1);
        sb.append(String.format("%02X", data[0]));
        for (int i = 1; i < len; i++) {
            sb.append(String.format("%02X", data[i]));
        }

        return sb.toString();
    }

    /**
      * @param data array.
      * @param shift shift value(0～7).
      */
    public static void leftShift(byte[] data, int shift) {
        // A shift of 8 or more leaves the array unchanged.
        if (shift >= 8) return; // NOP

        for (int i = 0; i < data.length - 1; i++) {
            // Each byte takes its own bits shifted left plus the top bits of the next byte; shift
            // 4 turns {0x01, 0x23} into {0x12, 0x30}.
            data[i] = (byte) (((((data[i] & 0xFF) << shift) & 0xFF) |
                    (((data[i + 1] & 0xFF) << shift) >>> 8) & 0xFF));
        }
        // Zeros fill in from the right, and bits shifted out of the first byte are lost.
        data[data.length - 1] = (byte) (data[data.length - 1] << shift);
    }

    public static void rightShift(byte[] data, int shift) {
        if (shift >= 8) return; // NOP

        // Mirrors leftShift from the end; shift 4 turns {0x12, 0x30} into {0x01, 0x23}. The first
        // byte is shifted arithmetically, so its sign bit is copied in, and 0x80 becomes 0xF8.
        for (int i = data.length - 1; i > 0; i--) {
            data[i] = (byte) ((((data[i] & 0xFF) >>> shift) & 0xFF) |
                    (((((data[i - 1] & 0xFF) << 8) >>> shift) & 0xFF)));
        }
        data[0] = (byte) (data[0] >> shift);
    }

    /**
     * encode jan to EPC
     * @param strJanCode janCode. company prefix of 7 or 9 digits.
     * @param iFilterCode filter.
     * @return EPCCode hex string.(%02X：英大文字。例：0F)
     */
    public static String toFilterEPC(String strJanCode, int iFilterCode) {
        // 先頭バイトはSGTIN-96のヘッダ(0x30)
        byte src[] = new byte[] { 0x30, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte companyTmp[];
        byte tmp[];
        // The value is discarded; a non-numeric code throws NumberFormatException here.
        Long.parseLong(strJanCode);
        // Prefixes 456 to 459 select a 9-digit company prefix, and 450 to 455 or 49x select 7
        // digits. Only the first 12 digits are used, so a 13th check digit is ignored, and a code
        // shorter than 12 digits fails in substring.
        Matcher janMatcher9 = SGTIN96_TAG_JAN_9DIGIT_PATTERN.matcher(strJanCode);
        Matcher janMatcher7 = SGTIN96_TAG_JAN_7DIGIT_PATTERN.matcher(strJanCode);
        if (janMatcher9.matches()) {  // 9桁の企業コード

            // 企業コード(9桁)
            long companyCode = Long.parseLong(strJanCode.substring(0, 9));
            // Big-endian, so the company value sits in the low-order bytes 4 to 7.
            companyTmp = ByteBuffer.allocate(8).putLong(companyCode).array();

            // アイテムコード(3桁)
            long itemCode = Long.parseLong(strJanCode.substring(9, 12));

            tmp = ByteBuffer.allocate(8).putLong(itemCode).array();
            // フィルタ値
            src[1] = (byte)((src[1] | ((iFilterCode & 0xFFL) << 5)));

            // パーティション値 3
            src[1] = (byte)((src[1] | (3 << 2)));

            // The 30-bit company value moves from array bits 34 to 63 to bits 30 to 59. ORing
            // bytes 3 to 7 into src[1..5] then places it at EPC bits 14 to 43, just after the
            // partition.
            leftShift(companyTmp, 4);

            src[1] = (byte)(src[1] | companyTmp[3]);
            src[2] = (byte)(src[2] | companyTmp[4]);
            src[3] = (byte)(src[3] | companyTmp[5]);
            src[4] = (byte)(src[4] | companyTmp[6]);
            src[5] = (byte)(src[5] | companyTmp[7]);

            // The item value moves to array bits 44 to 57, which match EPC bits 44 to 57 one to
            // one. Its indicator digit is 0, and the serial bits stay zero.
            leftShift(tmp, 6);
            src[5] = (byte)(src[5] | tmp[5]);
            src[6] = (byte)(src[6] | tmp[6]);
            src[7] = (byte)(src[7] | tmp[7]);


        } else if (janMatcher7.matches()) { // 7桁の企業コード

            // 企業コード(7桁)
            long companyCode = Long.parseLong(strJanCode.substring(0, 7));
            companyTmp = ByteBuffer.allocate(8).putLong(companyCode).array();

            // アイテムコード(5桁)
            long itemCode = Long.parseLong(strJanCode.substring(7, 12));

            tmp = ByteBuffer.allocate(8).putLong(itemCode).array();

            // フィルタ値
            src[1] = (byte)((src[1] | ((iFilterCode & 0xFFL) << 5)));

            // パーティション値 5
            src[1] = (byte)((src[1] | (5 << 2)));

            // The 24-bit company value moves to bits 38 to 61, so bytes 4 to 7 land at EPC bits 14
            // to 37.
            leftShift(companyTmp, 2);
            src[1] = (byte)(src[1] | companyTmp[4]);
            src[2] = (byte)(src[2] | companyTmp[5]);
            src[3] = (byte)(src[3] | companyTmp[6]);
            src[4] = (byte)(src[4] | companyTmp[7]);

            // The item reference field then covers EPC bits 38 to 57; the filter was masked only
            // to 8 bits, so filter bits above 7 are lost in the byte cast.
            leftShift(tmp, 6);

            src[4] = (byte)(src[4] | tmp[4]);
            src[5] = (byte)(src[5] | tmp[5]);
            src[6] = (byte)(src[6] | tmp[6]);
            src[7] = (byte)(src[7] | tmp[7]);

        } else {
            throw new IllegalArgumentException("不正なJANコードです");
        }

        return toHexString(src);
    }
    static public SGTIN96Tag parse(byte[] array) {

        // The array needs at least 12 bytes, or reading the serial bits goes out of bounds.
        int header = (int) ParserUtil.getLongFromBytes(array, 0, 8);    // 0 - 7 (size:8) header
        if (header != 0x30) {   // SGTIN-96以外は対象外
            return null;
        }

        // skip 8 - 10 (filter code)
        // 11 - 13 (Partition)
        long partition = ParserUtil.getLongFromBytes(array, 11, 3);

        int companyDigit = 0;
        int companyBit = 0;
        int itemBit = 0;
        int itemDigit = 0;

        // For every valid partition, companyBit plus itemBit is 44 and companyDigit plus itemDigit
        // is 13, so the JAN body is always 12 digits.
        switch ((int) partition){
            case 0:
                companyDigit = 12;
                companyBit = 40;
                itemBit = 4;
                itemDigit = 1;
                break;
            case 1:
                companyDigit = 11;
                companyBit = 37;
                itemBit = 7;
                itemDigit = 2;
                break;
            case 2:
                companyDigit = 10;
                companyBit = 34;
                itemBit = 10;
                itemDigit = 3;
                break;
            case 3:
                companyDigit = 9;
                companyBit = 30;
                itemBit = 14;
                itemDigit = 4;
                break;
            case 4:
                companyDigit = 8;
                companyBit = 27;
                itemBit = 17;
                itemDigit = 5;
                break;
            case 5:
                companyDigit = 7;
                companyBit = 24;
                itemBit = 20;
                itemDigit = 6;
                break;
            case 6:
                companyDigit = 6;
                companyBit = 20;
                itemBit = 24;
                itemDigit = 7;
                break;
            default:
                return null;
        }

        // get part: Company
        String strCompany = String.format("%0" + Integer.toString(companyDigit) + "d",
                ParserUtil.getLongFromBytes(array, 14, companyBit));
        // %0Nd pads but does not truncate, so a value with too many digits makes a longer string.
        // For example, partition 5 with a company value of 16777215 has 8 digits instead of 7 and
        // returns null.
        if (strCompany.length() > companyDigit) {
            return null; // sizeOver.
        }

        // get part: indicator + item reference
        String strSubjectCodeWithIndicator = String.format("%0" + Integer.toString(itemDigit) + "d",
                ParserUtil.getLongFromBytes(array,14 + companyBit,itemBit));

        if (strSubjectCodeWithIndicator.length() > itemDigit) {
            return null; // sizeOver.
        }

        // The first digit of the item field is the indicator; the remaining digits follow the
        // company prefix in the JAN.
        String indicator = strSubjectCodeWithIndicator.substring(0, 1);
        String subjectCode = strSubjectCodeWithIndicator.substring(1);

        String janWithout10 = strCompany + subjectCode;
        // Digits at even indexes from the left have weight 1 and odd indexes weight 3. For
        // "490000000000", 3×9+4=31, so the check digit is 9 and the JAN is "4900000000009".
        String jan = janWithout10 + ParserUtil.modulus10weight3(janWithout10);

        // The serial occupies the last 38 bits, 58 to 95, right after the 44 company and item
        // bits.
        long serial = ParserUtil.getLongFromBytes(array, 14 + 44, 38);

        return new SGTIN96Tag(indicator, jan, serial);
    }

    @Override
    public void writeToJSON(Map<String, Object> ret) {
        if(ret == null){ return;}
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("header", this.epcHeader);
            jsonObject.put("indicator", this.indicator.toUpperCase());
            jsonObject.put("jan", this.jan.toUpperCase());
            jsonObject.put("serial", this.serial);

            // The fields are nested under "detail"; if JSONException is thrown, the map is left
            // without that entry.
            ret.put("detail", jsonObject);
        } catch (JSONException ignored) {
        }
    }

    private SGTIN96Tag(String indicator, String jan, long serial) {
        // Fixed at 0x30 because parse(byte[]) builds tags only after checking that header.
        super.epcHeader = 0x30;
        this.indicator = indicator;
        this.jan = jan;
        this.serial = serial;
    }
}
