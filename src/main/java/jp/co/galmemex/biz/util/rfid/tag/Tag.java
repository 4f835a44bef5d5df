/*
 * Base type for parsed tags: it holds the EPC header, lets subclasses add their fields to an event
 * map, and reads the header byte from a hex EPC string.
 */
package jp.co.galmemex.biz.util.rfid.tag;

import java.util.Map;

public class Tag {
    public int epcHeader = 0;

    /**
     * get header
     *
     * @param strEPC epc string
     * @return header
     */
    public static int getEpcHeader(String strEPC) {
        // Needs at least four hex characters; only the first byte is returned, so "3074..." gives
        // 0x30 (48).
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            String s = strEPC.substring(i * 2, (i + 1) * 2);
            bytes[i] = (byte)Integer.parseInt(s, 16);
        }

        int header = (int) ParserUtil.getLongFromBytes(bytes, 0, 8);    // 0 - 7 (size:8) header
        return header;
    }

    /**
     * Does nothing, so a tag type without an override adds no fields to the event map.
     */
    public void writeToJSON(Map<String, Object> ret){

    }
}
