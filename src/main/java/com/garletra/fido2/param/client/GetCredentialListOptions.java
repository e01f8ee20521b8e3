/*
 * Mutable options for listing credentials: a relying party ID, an akIndex, an optional list of
 * credential IDs and a user ID. The user ID array is stored and returned as the same reference, so
 * later changes by the caller show through.
 */
package com.garletra.fido2.param.client;

import java.util.List;

public class GetCredentialListOptions extends RequestOptions {

    private String rpId;
    private int akIndex;
    private List<String> credentials;
    private byte[] userId;

    public String getRpId() {
        return rpId;
    }

    public int getAkIndex() {
        return akIndex;
    }

    public List<String> getCredentials() {
        return credentials;
    }

    public byte[] getUserId() {
        return userId;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }

    public void setAkIndex(int akIndex) {
        this.akIndex = akIndex;
    }

    public void setCredentials(List<String> credentials) {
        this.credentials = credentials;
    }

    public void setUserId(byte[] userId) {
        this.userId = userId;
    }
}
