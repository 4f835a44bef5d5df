/*
 * Stand-in for the CipherLab RFID SDK and reader service (stubs/), written from this project's calls:
 * not the maker's code. Only the members the project uses.
 */
package com.cipherlab.rfid;

/** How the reader signals a read. */
public class NotificationParams {
    public BeepType ReaderBeep;
}
