/*
 * Attestation conveyance preferences with their text values; fromString maps text to a constant
 * and toString gives the value back, for example "DIRECT" gives DIRECT, whose toString is
 * "direct".
 */
package com.garletra.fido2.param.model;

public enum AttestationConveyancePreference {

    NONE("none"),

    INDIRECT("indirect"),

    DIRECT("direct"),

    ENTERPRISE("enterprise");

    /**
     * The value for this enum
     **/
    public final String value;

    AttestationConveyancePreference(String s) {
        this.value = s;
    }

    /**
     * Matching ignores case. Unknown text throws UnsupportedException.
     */
    public static AttestationConveyancePreference fromString(String text) throws UnsupportedException {
        for (AttestationConveyancePreference b : AttestationConveyancePreference.values()) {
            // A null text throws NullPointerException here, before any comparison can match.
            if (text.equalsIgnoreCase(b.value)) {
                return b;
            }
        }
        throw new UnsupportedException(text);
    }

    @Override
    public final String toString() {
        return this.value;
    }

    /**
     * Checked, so callers of fromString must handle an unknown preference.
     */
    public static class UnsupportedException extends Exception {
        public UnsupportedException(String name) {
            super(String.format("Attestation %s not supported", name));
        }
    }
}
