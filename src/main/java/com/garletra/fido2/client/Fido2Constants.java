/*
 * Holds two short status codes for process errors, 0x1000 and 0x1001.
 */
package com.garletra.fido2.client;

public class Fido2Constants {
    public final static short PROCESS_ERR_PARAM = (short) 0x1000;
    public final static short PROCESS_ERR_THREAD = (short) 0x1001;
}
