/*
 * Converts between the object and its CBOR bytes. decode reads a CTAP2 response map by integer
 * keys, handing authData to AuthenticatorData.decode and the statement map to
 * AttestationStatement.decode with the format name. encode and encodeServer write the same three
 * values under integer or text keys through the shared toBytes helper. fmt, authData and attStmt
 * must all be set before either encoder runs.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import app.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of makeCredential. encode and decode use the CTAP2 form (keys 1 fmt, 2 authData,
 * 3 attStmt, 6 unsigned extension outputs); encodeServer gives the WebAuthn attestation object
 * with text keys for the relying party.
 */
public class AttestationObject {
    public String fmt;
    public AuthenticatorData authData;
    public AttestationStatement attStmt;
    public Map<String, Object> unsignedExtensionOutputs;

    public byte[] encode() throws CborException {
        co.nstant.in.cbor.model.Map map = new co.nstant.in.cbor.model.Map();
        map.put(new UnsignedInteger(1), new UnicodeString(fmt));
        // authData is embedded as a byte string holding its own binary encoding, not as a nested
        // CBOR map.
        map.put(new UnsignedInteger(2), new ByteString(authData.encode()));
        map.put(new UnsignedInteger(3), attStmt.encode());
        return toBytes(map);
    }

    public byte[] encodeServer() throws CborException {
        co.nstant.in.cbor.model.Map map = new co.nstant.in.cbor.model.Map();
        map.put(new UnicodeString("fmt"), new UnicodeString(fmt));
        map.put(new UnicodeString("authData"), new ByteString(authData.encode()));
        map.put(new UnicodeString("attStmt"), attStmt.encode());
        return toBytes(map);
    }

    /**
     * Input other than exactly one CBOR map gives an object with all fields null. Of the unsigned
     * extension outputs only "dpkSig" is kept, as a base64 string under "devicePubKey".
     */
    public static AttestationObject decode(byte[] data) throws CborException {
        AttestationObject obj = new AttestationObject();
        List<DataItem> items = CborDecoder.decode(data);
        if (items.size() != 1 || !(items.get(0) instanceof co.nstant.in.cbor.model.Map)) {
            return obj;
        }
        co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map) items.get(0);
        DataItem fmt = map.get(new UnsignedInteger(1));
        DataItem authData = map.get(new UnsignedInteger(2));
        // Present values of the wrong CBOR kind throw ClassCastException here and on the next
        // line; a missing key just leaves the field null.
        obj.fmt = fmt == null ? null : ((UnicodeString) fmt).getString();
        obj.authData = authData == null ? null : AuthenticatorData.decode(((ByteString) authData).getBytes());
        // Called even when fmt is missing; with a null fmt the statement decoder returns null.
        obj.attStmt = AttestationStatement.decode(obj.fmt, map.get(new UnsignedInteger(3)));
        DataItem ext = map.get(new UnsignedInteger(6));
        // The outputs map is created whenever key 6 is a map, so it is empty rather than null when
        // "dpkSig" is absent, and stays null when key 6 is absent or not a map.
        if (ext instanceof co.nstant.in.cbor.model.Map) {
            obj.unsignedExtensionOutputs = new HashMap<>();
            DataItem dpkSig = ((co.nstant.in.cbor.model.Map) ext).get(new UnicodeString("dpkSig"));
            if (dpkSig != null) {
                obj.unsignedExtensionOutputs.put("devicePubKey", ByteUtils.base64Encode(((ByteString) dpkSig).getBytes()));
            }
        }
        return obj;
    }

    /**
     * Encodes one CBOR item into a fresh byte array.
     */
    private static byte[] toBytes(DataItem item) throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(item);
        return out.toByteArray();
    }
}
