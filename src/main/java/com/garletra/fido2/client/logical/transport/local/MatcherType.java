/*
 * Kinds of matcher a biometric step can use; BiometricData parcels them by ordinal, so their order
 * matters.
 */
package com.garletra.fido2.client.logical.transport.local;

public enum MatcherType {
    // Fingerprint matcher
    FINGER,
    FINGER_COMPAT,
    // Face matcher
    FACE,
    // Pin matcher
    PIN,
    INTERNAL,
    FINGER_KS;

    public static MatcherType[] allValues() {
        return new MatcherType[]{FINGER, FINGER_COMPAT, FACE, PIN, INTERNAL, FINGER_KS};
    }
}
