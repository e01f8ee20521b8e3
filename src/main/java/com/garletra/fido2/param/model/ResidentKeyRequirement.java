/*
 * Enumerates the three resident key levels, each bound to its lowercase wire text. toString
 * returns that text, and AuthenticatorSelectionCriteria writes it to JSON.
 */
package com.garletra.fido2.param.model;

public enum ResidentKeyRequirement {


    REQUIRED("required"),

    PREFERRED("preferred"),

    DISCOURAGED("discouraged");

    /**
     * The value for this enum
     **/
    public final String value;

    ResidentKeyRequirement(String s) {
        this.value = s;
    }

    /**
     * Matching ignores case, so "Preferred" gives PREFERRED. An unknown text throws
     * UnsupportedException, and a null text throws NullPointerException.
     */
    public static ResidentKeyRequirement fromString(String text) throws UnsupportedException {
        for (ResidentKeyRequirement b : ResidentKeyRequirement.values()) {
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

    public static class UnsupportedException extends Exception {
        public UnsupportedException(String name) {
            super(String.format("ResidentKey %s not supported", name));
        }
    }
}
