/*
 * Stand-in for the CipherLab RFID SDK and reader service (stubs/), written from this project's calls:
 * not the maker's code. Only the members the project uses.
 */
package com.cipherlab.rfid;

/** Japanese channels the reader may use. */
public class JapanChannel {
    public boolean JP_916_8Mhz;
    public boolean JP_918_0Mhz;
    public boolean JP_919_2Mhz;
    public boolean JP_920_4Mhz;
    public boolean JP_920_6Mhz;
    public boolean JP_920_8Mhz;
}
