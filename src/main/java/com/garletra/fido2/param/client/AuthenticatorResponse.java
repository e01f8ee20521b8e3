/*
 * Base type for results handed back from an authenticator operation; each subtype supplies its own
 * JSON form, and any of them can carry an optional device public key.
 */
package com.garletra.fido2.param.client;

import co.nstant.in.cbor.CborException;

import org.json.JSONException;

public abstract class AuthenticatorResponse {
    protected byte[] devicePubKey;
    protected byte[] nonSupportCert = null;
    public abstract String toJson() throws JSONException,CborException;

    public byte[] getDevicePubKey() {
        return devicePubKey;
    }

    public void setDevicePubKey(byte[] devicePubKey) {
        this.devicePubKey = devicePubKey;
    }

    public void setNonSupportAk(byte[] nonSupportCert){
        this.nonSupportCert = nonSupportCert;
    }
}
