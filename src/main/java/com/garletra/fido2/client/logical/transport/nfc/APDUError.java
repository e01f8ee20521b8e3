package com.garletra.fido2.client.logical.transport.nfc;

/**
 * An APDU answered with a status word other than 9000. The code is the two-byte status word, for
 * example 0x6D00.
 */
public class APDUError extends Exception {

    private final int code;

    public APDUError(int code) {
        super(String.format("APDU status %04X", code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
