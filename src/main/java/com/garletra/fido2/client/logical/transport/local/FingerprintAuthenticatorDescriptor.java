/*
 * Describes a fingerprint-backed platform authenticator to the authenticator SDK. It has a fixed
 * AAGUID, resident keys and user verification both enabled, ES256 keys and attestation supported.
 * Each getMatcher call returns a new FingerprintMatcher, which performs user verification.
 * KsLocalTransport hands an instance of it to KsAkProcessor.
 */
package com.garletra.fido2.client.logical.transport.local;

import com.garletra.fido2.ak.sdk.IAuthenticatorDescriptor;
import com.garletra.fido2.ak.sdk.IKeystoreMatcher;
import com.garletra.fido2.param.model.Algorithm;

public class FingerprintAuthenticatorDescriptor implements IAuthenticatorDescriptor {
    @Override
    public byte[] getAAGUID() {
        return new byte[]{1,2,3,4,5,6,7,8,1,2,3,4,5,6,7,8};
    }

    @Override
    public boolean getRk() {
        return true;
    }

    @Override
    public boolean getUv() {
        return true;
    }

    @Override
    public Algorithm getAlg() {
        return Algorithm.ES256;
    }

    @Override
    public IKeystoreMatcher getMatcher() {
        return new FingerprintMatcher();
    }

    @Override
    public boolean supportAttestation() {
        return true;
    }

    @Override
    public boolean isPlat() {
        return true;
    }
}
