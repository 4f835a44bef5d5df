package jp.co.galmemex.biz.util.rfid.tag;

public class ParserUtil {

    /**
     * @param bytes target
     * @param bitIndex bit index to start reading.
     * @param bitLength bit length to read.
     * @return value
     */
    public static long getLongFromBytes(byte[] bytes, int bitIndex, int bitLength) {
        // Bits are read MSB-first, and bit 0 is the top bit of bytes[0]. For example, {0x30} read
        // at index 0 with length 8 gives 48. More than 64 bits shifts the earliest bits out.
        long val = 0L;
        for (int i = bitIndex; i < (bitIndex + bitLength); i++) {
            val = (val << 1)
                    | (((long)bytes[i / 8] >> (7 - (i % 8)) ) & 1);   // 上位ビットから1ビットずつ取り出す
        }
        return val;
    }

    /**
     * @param input input number
     * @return check digit
     */
    public static String modulus10weight3(String input) {
        // Parity is counted from the left, so index 1, 3 and so on are weighted 3. For example,
        // "123456789012" gives 3*22 + 26 = 92, so the check digit is 8.
        int odd_sum = 0;	//奇数番
        int even_sum = 0;	//偶数番
        for (int i = 0; i < input.length(); i++) {
            int index = input.length() - i - 1;
            int val = Integer.parseInt(input.substring(index,index + 1));
            if (index % 2 == 0) {	//偶数番
                even_sum += val;
            } else {				//奇数番
                odd_sum += val;
            }
        }
        return String.format("%01d", (10 - (3 * odd_sum + even_sum) % 10) % 10);
    }
}
