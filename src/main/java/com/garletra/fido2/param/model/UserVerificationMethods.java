package com.garletra.fido2.param.model;

/**
 * Each value is a distinct power of two, so methods combine by OR into one bitmask;
 * FINGERPRINT_INTERNAL | PASSCODE_INTERNAL gives 6. Declaration order is not numeric order: NONE
 * (512) and ALL (1024) follow 4096.
 */
public enum  UserVerificationMethods {
    PRESENCE_INTERNAL(1), // User Presence Check
    FINGERPRINT_INTERNAL(2), // Fingerprint Internal
    PASSCODE_INTERNAL(4), // Passcode Internal
    VOICEPRINT_INTERNAL(8), // Voiceprint Internal
    FACEPRINT_INTERNAL(16),  // Faceprint Internal
    LOCATION_INTERNAL(32), // Location Internal
    EYEPRINT_INTERNAL(64), // Eyeprint Internal
    PATTERN_INTERNAL(128), // Pattern Internal
    HANDPRINT_INTERNAL(256), // Handprint Internal
    PASSCODE_EXTERNAL(2048), // Passcode External (Non-device - e.g.  keypad)  <- second factor
    PATTERN_EXTERNAL(4096), // Pattern External (Non-device )  <- second factor
    NONE(512), // No gesture (the authenticator MUST be second factor.)
    ALL(1024); // All supported methods (the authenticator  MUST be second factor.).
    UserVerificationMethods(int value) {
        this.value = value;
    }

    private final int value;

    public int getValue() {
        return value;
    }
}
