/*
 * Stand-in for the CipherLab RFID SDK and reader service (stubs/), written from this project's calls:
 * not the maker's code. Only the members the project uses.
 */
package com.cipherlab.rfid;

/** Beep of the reader itself. */
public enum BeepType {
    Mute
}
