/*
 * Stand-in for the CipherLab RFID SDK and reader service (stubs/), written from this project's calls:
 * not the maker's code. Only the members the project uses.
 */
package com.cipherlab.rfid;

/** EPC filter of the reader. */
public class RfidEpcFilter {
}
