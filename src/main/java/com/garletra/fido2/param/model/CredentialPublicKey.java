package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.security.PublicKey;

/**
 * A public key in COSE_Key form. Only EC2 keys (kty 2) are known; see EccKey.
 */
public abstract class CredentialPublicKey {

    public abstract Algorithm getAlg();

    public abstract DataItem encode() throws CborException;

    /**
     * The key as a JCA key, or null when it cannot be built.
     */
    public abstract PublicKey convertPubkey();

    /**
     * Returns null for a COSE key that is not an EC2 map. A value of the wrong CBOR kind throws
     * ClassCastException.
     */
    public static CredentialPublicKey decode(DataItem item) throws CborException {
        if (!(item instanceof Map)) {
            return null;
        }
        Map map = (Map) item;
        DataItem kty = map.get(new UnsignedInteger(1));
        if (!(kty instanceof Number) || ((Number) kty).getValue().intValue() != 2) {
            return null;
        }
        DataItem alg = map.get(new UnsignedInteger(3));
        return new EccKey(alg == null ? null : Algorithm.decode(((Number) alg).getValue().intValue()),
                ((ByteString) map.get(new NegativeInteger(-2))).getBytes(),
                ((ByteString) map.get(new NegativeInteger(-3))).getBytes());
    }
}
