package com.garletra.fido2.param.authenticator;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.util.ByteUtils;

/**
 * U2F_AUTHENTICATE response: on status 0x9000 the data is user presence (1) || counter (4, big
 * endian) || signature. The status word is the last two bytes.
 */
public class U2FAuthResponse {
    public short status;
    public byte up;
    public int counter;
    public byte[] signature;

    public void decode(byte[] data) {
        up = 0;
        counter = 0;
        signature = null;
        if (data == null || data.length < 2) {
            status = 0;
            return;
        }
        status = ByteUtils.readShort(data, data.length - 2);
        if (status != (short) 0x9000 || data.length < 7) {
            return;
        }
        up = data[0];
        counter = ByteBuffer.wrap(data, 1, 4).getInt();
        signature = Arrays.copyOfRange(data, 5, data.length - 2);
    }
}
