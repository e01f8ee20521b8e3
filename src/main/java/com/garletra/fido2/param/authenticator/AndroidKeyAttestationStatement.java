/*
 * Holds an "android-key" attestation statement and writes it as a CBOR map with text keys: "alg"
 * first when set, then "sig" and "x5c" through the shared helper in AttestationStatement.
 * AttestationStatement.decode builds it from a decoded map.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnicodeString;

import com.garletra.fido2.param.model.Algorithm;

import java.util.List;

/**
 * Statement of format "android-key": algorithm, signature over authData || clientDataHash by the
 * credential key, and the key's certificate chain.
 */
public class AndroidKeyAttestationStatement extends AttestationStatement {
    public Algorithm alg;
    public byte[] sig;
    public List<byte[]> x5c;

    public AndroidKeyAttestationStatement(Algorithm alg, byte[] sig, List<byte[]> x5c) {
        this.alg = alg;
        this.sig = sig;
        this.x5c = x5c;
    }

    @Override
    public DataItem encode() {
        Map map = new Map();
        // A null algorithm is left out rather than written, so a statement decoded with an
        // unsupported "alg" is encoded again without that key.
        if (alg != null) {
            map.put(new UnicodeString("alg"), new NegativeInteger(alg.encodeToInt()));
        }
        putSigAndCerts(map, sig, x5c);
        return map;
    }
}
