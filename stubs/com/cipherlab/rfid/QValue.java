/*
 * Stand-in for the CipherLab RFID SDK and reader service (stubs/), written from this project's calls:
 * not the maker's code. Only the members the project uses.
 */
package com.cipherlab.rfid;

/** Gen2 Q: the starting value and, when dynamic, its range. */
public class QValue {
    public boolean Dynamic;
    public int value;
    public int Min;
    public int Max;
}
