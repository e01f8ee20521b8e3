package com.garletra.fido2.client.logical;

/**
 * Error raised by the authenticator side. A byte code (CTAP2 status) and a short code (ISO 7816
 * status word) are kept as their unsigned values; an int code is kept as given.
 */
public class AkException extends Exception {

    private final int code;

    public AkException(byte code) {
        this(code & 0xFF);
    }

    public AkException(byte code, String message) {
        this(code & 0xFF, message);
    }

    public AkException(short code) {
        this(code & 0xFFFF);
    }

    public AkException(short code, String message) {
        this(code & 0xFFFF, message);
    }

    public AkException(int code) {
        this(code, "error code " + code);
    }

    public AkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public int getCode() {
        return code;
    }
}
