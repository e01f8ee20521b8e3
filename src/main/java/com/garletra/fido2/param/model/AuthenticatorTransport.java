/*
 * Transport names with their text values; decode maps a name back to a constant, and toString and
 * getName both return it.
 */
package com.garletra.fido2.param.model;

public enum AuthenticatorTransport {

    USB("usb"),

    NFC("nfc"),

    BLE("ble"),

    INTERNAL("internal"),

    HYBRID("hybrid"),

    CABLE("cable");

    private final String name;

    AuthenticatorTransport(String name) {
        this.name = name;
    }

    /**
     * Returns null for a name that is not a known transport.
     */
    public static AuthenticatorTransport decode(String name) {
        for (AuthenticatorTransport t : AuthenticatorTransport.values()) {
            // Matching is case-sensitive, so "USB" gives null, and a null name gives null since
            // equals(null) is false.
            if (t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
