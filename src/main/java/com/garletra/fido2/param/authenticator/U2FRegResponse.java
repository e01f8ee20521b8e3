package com.garletra.fido2.param.authenticator;

import java.util.Arrays;

import app.util.ByteUtils;

/**
 * U2F_REGISTER response: on status 0x9000 the data is 0x05 || user public key (65) || key handle
 * length (1) || key handle || attestation certificate (DER) || signature. The status word is the
 * last two bytes.
 */
public class U2FRegResponse {
    public short status;
    public byte[] userPublicKey;
    public byte[] keyHandle;
    public byte[] attestationCertificate;
    public byte[] signature;

    public void decode(byte[] data) {
        userPublicKey = keyHandle = attestationCertificate = signature = null;
        if (data == null || data.length < 2) {
            status = 0;
            return;
        }
        status = ByteUtils.readShort(data, data.length - 2);
        if (status != (short) 0x9000 || data.length < 69) {
            return;
        }
        int end = data.length - 2;
        userPublicKey = Arrays.copyOfRange(data, 1, 66);
        int pos = 67 + (data[66] & 0xFF);
        keyHandle = Arrays.copyOfRange(data, 67, pos);
        // DER length: short form, or 0x81/0x82 followed by one or two length bytes.
        int lenByte = data[pos + 1] & 0xFF;
        int header = lenByte < 0x80 ? 2 : 2 + (lenByte & 0x7F);
        int certLen = lenByte < 0x80 ? lenByte : 0;
        for (int i = pos + 2; i < pos + header; i++) {
            certLen = (certLen << 8) | (data[i] & 0xFF);
        }
        attestationCertificate = Arrays.copyOfRange(data, pos, pos + header + certLen);
        signature = Arrays.copyOfRange(data, pos + header + certLen, end);
    }
}
