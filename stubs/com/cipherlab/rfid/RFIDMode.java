/*
 * Stand-in for the CipherLab RFID SDK and reader service (stubs/), written from this project's calls:
 * not the maker's code. Only the members the project uses.
 */
package com.cipherlab.rfid;

/** What a trigger pull does: report EPCs, or read a bank. */
public enum RFIDMode {
    Inventory, ReadTag
}
