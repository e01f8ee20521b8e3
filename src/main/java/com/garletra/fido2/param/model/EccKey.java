/*
 * Holds the coordinates of a COSE EC2 key, written back by encode as the map shown above and
 * turned into a JCA public key by convertPubkey. CredentialPublicKey.decode creates it from a
 * parsed map.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/**
 * COSE EC2 key on P-256: {1: 2, 3: alg, -1: 1, -2: x, -3: y}.
 */
public class EccKey extends CredentialPublicKey {
    public Algorithm alg;
    public byte[] x;
    public byte[] y;

    public EccKey(Algorithm alg, byte[] x, byte[] y) {
        this.alg = alg;
        this.x = x;
        this.y = y;
    }

    @Override
    public Algorithm getAlg() {
        return alg;
    }

    @Override
    public DataItem encode() throws CborException {
        Map map = new Map();
        map.put(new UnsignedInteger(1), new UnsignedInteger(2));
        // A key without an algorithm is written without key 3.
        if (alg != null) {
            map.put(new UnsignedInteger(3), new NegativeInteger(alg.encodeToInt()));
        }
        // Key -1 is the COSE curve, and 1 identifies P-256, the same curve as the secp256r1
        // parameters convertPubkey uses.
        map.put(new NegativeInteger(-1), new UnsignedInteger(1));
        map.put(new NegativeInteger(-2), new ByteString(x));
        map.put(new NegativeInteger(-3), new ByteString(y));
        return map;
    }

    @Override
    public PublicKey convertPubkey() {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            // Signum 1 reads the coordinates as unsigned, so one whose first byte is 0x80 or above
            // stays positive.
            ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
            return KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(point, params.getParameterSpec(ECParameterSpec.class)));
        } catch (Exception e) {
            return null;
        }
    }
}
