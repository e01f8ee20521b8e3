/*
 * Holds an immutable detection request: the operation kind, the relying party id and a free-form
 * extra string. Each is set once in the constructor and only read afterwards.
 */
package com.garletra.fido2.passkey.hand;

public class DetectionRequest {
    private final Operation operation;
    private final String rpId;
    private final String additional;

    public enum Operation {
        REG,
        SIGN
    }

    public DetectionRequest(Operation operation, String rpId, String additional) {
        this.operation = operation;
        this.rpId = rpId;
        this.additional = additional;
    }

    public String getAdditional() {
        return this.additional;
    }

    public Operation getOperation() {
        return this.operation;
    }

    public String getRpId() {
        return this.rpId;
    }
}
