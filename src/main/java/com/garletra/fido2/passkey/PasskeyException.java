/*
 * Carries an integer result code and an optional message. The int constructor keeps the code as
 * given, while the byte constructors convert it through ByteUtils.fromBcd.
 */
package com.garletra.fido2.passkey;

import androidx.annotation.Keep;

import app.util.ByteUtils;

@Keep
public class PasskeyException extends Exception {

    private final int code;

    public PasskeyException(int code) {
        this.code = code;
    }

    public PasskeyException(byte code) {
        this(code, null);
    }

    public PasskeyException(byte code, String reason) {
        super(reason);
        this.code = ByteUtils.fromBcd(code);
    }

    public int getCode() {
        return code;
    }
}
