/*
 * Stand-in for the CipherLab RFID SDK and reader service (stubs/), written from this project's calls:
 * not the maker's code. Only the members the project uses.
 */
package com.cipherlab.rfid;

/** Gen2 inventory session. */
public enum SessionSettings {
    S0, S1, S2, S3
}
