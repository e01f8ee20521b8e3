/*
 * Packs and unpacks authenticator data. encode appends the attested credential data from
 * AttestationData.encode and the raw extension bytes; decode walks the same layout with a
 * ByteBuffer, relying on flag 0x40 to know whether credential data follows. The flags byte is
 * written as given, so it must agree with which of attData and extensions are set.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.model.CredentialPublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Authenticator data: rpIdHash (32) || flags (1) || sign count (4, big endian) || attested
 * credential data when flag 0x40 is set || CBOR extensions when flag 0x80 is set.
 */
public class AuthenticatorData {
    public byte[] rpIdHash;
    public byte flags;
    public int signCount;
    public AttestationData attData;
    public byte[] extensions;

    public AuthenticatorData(byte[] rpIdHash, byte flags, int signCount, AttestationData attData, byte[] extensions) {
        this.rpIdHash = rpIdHash;
        this.flags = flags;
        this.signCount = signCount;
        this.attData = attData;
        this.extensions = extensions;
    }

    public AttestationData getAttData() {
        return attData;
    }

    public byte[] encode() throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rpIdHash, 0, rpIdHash.length);
        out.write(flags);
        // ByteBuffer defaults to big endian, so a count of 5 is written as 00 00 00 05.
        out.write(ByteBuffer.allocate(4).putInt(signCount).array(), 0, 4);
        if (attData != null) {
            byte[] att = attData.encode();
            out.write(att, 0, att.length);
        }
        if (extensions != null) {
            out.write(extensions, 0, extensions.length);
        }
        return out.toByteArray();
    }

    /**
     * Reverses encode. The credential public key is read as one CBOR item; whatever follows it
     * is kept as the extension bytes.
     */
    public static AuthenticatorData decode(byte[] data) throws CborException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] rpIdHash = new byte[32];
        buffer.get(rpIdHash);
        byte flags = buffer.get();
        int signCount = buffer.getInt();
        AttestationData attData = null;
        if ((flags & 0x40) != 0) {
            attData = new AttestationData();
            attData.aaguid = new byte[16];
            buffer.get(attData.aaguid);
            // Masking reads the two-byte length unsigned, so 0x8000 gives 32768 instead of a
            // negative size.
            attData.credentialId = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(attData.credentialId);
            // The stream ends at the end of data, so after one CBOR item is read its available()
            // is the bytes left; subtracting that from data.length gives the absolute position
            // after the key. For example 37 header bytes, a 16-byte aaguid, 2 length bytes, a
            // 64-byte id and a 77-byte key fill 196 bytes, leaving 0 available, position 196 and
            // null extensions.
            ByteArrayInputStream in = new ByteArrayInputStream(data, buffer.position(), buffer.remaining());
            attData.publicKey = CredentialPublicKey.decode(new CborDecoder(in).decodeNext());
            buffer.position(data.length - in.available());
        }
        byte[] extensions = null;
        if (buffer.hasRemaining()) {
            extensions = new byte[buffer.remaining()];
            buffer.get(extensions);
        }
        return new AuthenticatorData(rpIdHash, flags, signCount, attData, extensions);
    }
}
