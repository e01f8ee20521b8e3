/*
 * Lists the supported credential types, each carrying its wire text. toString returns that text,
 * and the model classes compare against it when decoding CBOR.
 */
package com.garletra.fido2.param.model;

/**
 * The PublicKeyCredentialType defines the valid credential types.
 */
public enum PublicKeyCredentialType {
    /**
     * Currently only one type is defined, namely "public-key".
     */
    PUBLIC_KEY("public-key");

    public final String name;

    PublicKeyCredentialType(String s) {
        name = s;
    }

    /**
     * Matching is exact and case-sensitive. An unknown text throws the checked exception, and a
     * null text throws NullPointerException.
     */
    public static PublicKeyCredentialType fromString(String text) throws UnsupportedPublicKeyCredTypeException {
        for (PublicKeyCredentialType b : PublicKeyCredentialType.values()) {
            if (text.equals(b.name)) {
                return b;
            }
        }
        throw new UnsupportedPublicKeyCredTypeException(text);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * This exception is checked, so callers of fromString must catch or declare it.
     */
    public static class UnsupportedPublicKeyCredTypeException extends Exception {
        public UnsupportedPublicKeyCredTypeException(String value) {
            super(String.format("PublicKeyCredentialType %s not supported", value));
        }
    }
}
