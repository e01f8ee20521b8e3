/*
 * Maps the three user verification settings to their lowercase wire strings and back; parsing
 * compares the text with each constant's value regardless of case, and unknown text gets a checked
 * exception whose message names it.
 */
package com.garletra.fido2.param.model;

public enum UserVerificationRequirement {


    REQUIRED("required"),

    PREFERRED("preferred"),

    DISCOURAGED("discouraged");

    /**
     * The value for this enum
     **/
    public final String value;

    UserVerificationRequirement(String s) {
        this.value = s;
    }

    /**
     * Matching ignores case. Unknown text throws UnsupportedException.
     */
    public static UserVerificationRequirement fromString(String text) throws UnsupportedException {
        for (UserVerificationRequirement b : UserVerificationRequirement.values()) {
            // text is the receiver here, so a null argument throws NullPointerException, not
            // UnsupportedException; "Required" returns REQUIRED.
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
            super(String.format("UserVerification %s not supported", name));
        }
    }
}
