/*
 * Says whether an authenticator is built into the platform or attached across platforms; toString
 * gives the text value.
 */
package com.garletra.fido2.param.model;

public enum Attachment {

    PLATFORM("platform"),

    CROSS_PLATFORM("cross-platform");

    /**
     * The value for this enum
     **/
    public final String value;

    Attachment(String s) {
        this.value = s;
    }

    @Override
    public final String toString() {
        return this.value;
    }
}
