/*
 * Base type for the per-format statements. Each subclass writes its own CBOR map, and decode picks
 * the subclass from the format name and reads "sig", "x5c" and "alg" from the map. putSigAndCerts
 * is the writer shared by the fido-u2f and android-key statements, so both emit the same keys in
 * the same way.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.UnicodeString;

import com.garletra.fido2.param.model.Algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * The attStmt of an attestation object; its shape depends on the format name.
 */
public abstract class AttestationStatement {

    public abstract DataItem encode();

    /**
     * Builds the statement for fmt "none", "fido-u2f" or "android-key" from its CBOR map; any
     * other format gives null.
     */
    public static AttestationStatement decode(String fmt, DataItem item) {
        // "none" is checked before the map test, so it yields a statement even when item is null
        // or not a map.
        if ("none".equals(fmt)) {
            return new NoneAttestationStatement();
        }
        if (!(item instanceof Map)) {
            return null;
        }
        Map map = (Map) item;
        DataItem sig = map.get(new UnicodeString("sig"));
        // A "sig" or certificate that is not a byte string throws ClassCastException; an "x5c"
        // that is not an array leaves x5c null.
        byte[] sigBytes = sig == null ? null : ((ByteString) sig).getBytes();
        List<byte[]> x5c = null;
        DataItem certs = map.get(new UnicodeString("x5c"));
        if (certs instanceof co.nstant.in.cbor.model.Array) {
            x5c = new ArrayList<>();
            for (DataItem cert : ((co.nstant.in.cbor.model.Array) certs).getDataItems()) {
                x5c.add(((ByteString) cert).getBytes());
            }
        }
        if ("fido-u2f".equals(fmt)) {
            FidoU2fAttestationStatement stmt = new FidoU2fAttestationStatement(sigBytes, null, null);
            // The constructor would prepend an attestation certificate, so the decoded chain is
            // assigned directly to keep it as read, including an empty list.
            stmt.x5c = x5c;
            return stmt;
        }
        if ("android-key".equals(fmt)) {
            DataItem alg = map.get(new UnicodeString("alg"));
            return new AndroidKeyAttestationStatement(
                    alg == null ? null : Algorithm.decode(((Number) alg).getValue().intValue()), sigBytes, x5c);
        }
        return null;
    }

    /**
     * Writes sig and, when present, x5c as an array of byte strings.
     */
    static void putSigAndCerts(Map map, byte[] sig, List<byte[]> x5c) {
        if (sig != null) {
            map.put(new UnicodeString("sig"), new ByteString(sig));
        }
        if (x5c != null) {
            co.nstant.in.cbor.model.Array certs = new co.nstant.in.cbor.model.Array();
            for (byte[] cert : x5c) {
                certs.add(new ByteString(cert));
            }
            map.put(new UnicodeString("x5c"), certs);
        }
    }
}
