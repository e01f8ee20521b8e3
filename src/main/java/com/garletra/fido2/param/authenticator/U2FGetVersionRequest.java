package com.garletra.fido2.param.authenticator;

/**
 * U2F_VERSION command APDU without its class byte: INS 0x03, P1 0, P2 0, Le 0.
 */
public class U2FGetVersionRequest extends Request {

    @Override
    public void decode(byte[] apdu) {
    }

    @Override
    public byte[] encode() {
        return new byte[]{0x03, 0x00, 0x00, 0x00};
    }
}
