package com.garletra.fido2.param.model;

/**
 * COSE algorithm identifiers: ES256 for signatures, ECDH (ECDH-ES + HKDF-256) for the PIN key
 * agreement.
 */
public enum Algorithm {

    ES256(-7),

    ECDH(-25);

    public final int value;

    Algorithm(int value) {
        this.value = value;
    }

    /**
     * Returns null for an identifier that is not supported.
     */
    public static Algorithm decode(int value) {
        for (Algorithm a : Algorithm.values()) {
            if (a.value == value) {
                return a;
            }
        }
        return null;
    }

    public int encodeToInt() {
        return this.value;
    }
}
