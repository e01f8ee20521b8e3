package com.garletra.fido2.client.logical.transport;

/**
 * Version of the secure-chip FIDO application; a higher code is a newer version.
 */
public enum TeeVersion {
    CODE_1(1),
    CODE_2(2);

    private final int code;

    TeeVersion(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getLevel() {
        return code;
    }

    public int b() {
        return code;
    }
}
