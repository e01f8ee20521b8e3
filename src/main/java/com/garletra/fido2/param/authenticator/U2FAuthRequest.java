package com.garletra.fido2.param.authenticator;

import java.util.Arrays;

import app.util.ByteUtils;

/**
 * U2F_AUTHENTICATE command APDU without its class byte: INS 0x02, P1 = control (7 check only,
 * 3 enforce user presence and sign, 8 sign without user presence), P2 0, extended Lc, then
 * challenge (32) || application (32) || key handle length (1) || key handle.
 */
public class U2FAuthRequest extends Request {
    public int control;
    public byte[] challenge;
    public byte[] application;
    public byte[] keyHandle;

    @Override
    public void decode(byte[] apdu) {
        control = apdu[1] & 0xFF;
        challenge = Arrays.copyOfRange(apdu, 6, 38);
        application = Arrays.copyOfRange(apdu, 38, 70);
        keyHandle = Arrays.copyOfRange(apdu, 71, 71 + (apdu[70] & 0xFF));
    }

    @Override
    public byte[] encode() {
        return apdu((byte) 0x02, (byte) control,
                ByteUtils.concat(challenge, application, new byte[]{(byte) keyHandle.length}, keyHandle));
    }

    static byte[] apdu(byte ins, byte p1, byte[] data) {
        return ByteUtils.concat(new byte[]{ins, p1, 0, 0, (byte) (data.length >> 8), (byte) data.length}, data);
    }
}
