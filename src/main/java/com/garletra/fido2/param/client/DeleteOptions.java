/*
 * Delete request options; nothing here assigns the fields, so they stay null or 0 unless filled
 * elsewhere.
 */
package com.garletra.fido2.param.client;

import java.util.List;

public class DeleteOptions extends RequestOptions {
    private String rpId;
    private int akIndex;
    private List<String> credentials;

    public String getRpId() {
        return rpId;
    }

    public int getAkIndex() {
        return akIndex;
    }

    public List<String> getCredentials() {
        return credentials;
    }
}
