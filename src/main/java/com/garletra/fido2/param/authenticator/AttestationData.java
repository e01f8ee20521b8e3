/*
 * Serializes attested credential data into the byte layout above; AuthenticatorData.encode embeds
 * the result, and AuthenticatorData.decode fills an instance through the empty constructor.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.CborEncoder;

import com.garletra.fido2.param.model.CredentialPublicKey;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Attested credential data: aaguid (16 bytes) || credential id length (2 bytes, big endian) ||
 * credential id || COSE public key.
 */
public class AttestationData {
    public byte[] aaguid;
    public byte[] credentialId;
    public CredentialPublicKey publicKey;

    public AttestationData() {
    }

    public AttestationData(byte[] aaguid, byte[] credentialId, CredentialPublicKey publicKey) {
        this.aaguid = aaguid;
        this.credentialId = credentialId;
        this.publicKey = publicKey;
    }

    public CredentialPublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] encode() throws CborException {
        // The COSE key is encoded first because its length is needed to size the buffer; for
        // example a 16-byte id and a 77-byte key give 16 + 2 + 16 + 77 = 111 bytes.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        new CborEncoder(key).encode(publicKey.encode());
        byte[] keyBytes = key.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocate(16 + 2 + credentialId.length + keyBytes.length);
        // aaguid must hold at least 16 bytes; only the first 16 are written.
        buffer.put(aaguid, 0, 16);
        buffer.putShort((short) credentialId.length);
        buffer.put(credentialId);
        buffer.put(keyBytes);
        return buffer.array();
    }
}
