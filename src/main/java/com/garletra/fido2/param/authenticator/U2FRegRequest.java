package com.garletra.fido2.param.authenticator;

import java.util.Arrays;

import app.util.ByteUtils;

/**
 * U2F_REGISTER command APDU without its class byte: INS 0x01, P1 0, P2 0, extended Lc
 * (0x00 and two length bytes), then challenge (32) || application (32).
 */
public class U2FRegRequest extends Request {
    public byte[] challenge;
    public byte[] application;

    @Override
    public void decode(byte[] apdu) {
        challenge = Arrays.copyOfRange(apdu, 6, 38);
        application = Arrays.copyOfRange(apdu, 38, 70);
    }

    @Override
    public byte[] encode() {
        return U2FAuthRequest.apdu((byte) 0x01, (byte) 0, ByteUtils.concat(challenge, application));
    }
}
