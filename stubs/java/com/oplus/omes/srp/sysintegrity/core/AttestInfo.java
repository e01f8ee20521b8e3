// Stand-in for the vendor attestation SDK's result (see SrpClient): the attestation as JSON text.
package com.oplus.omes.srp.sysintegrity.core;

public class AttestInfo {
    private final String jsonResult;

    public AttestInfo(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public String getJsonResult() {
        return jsonResult;
    }
}
