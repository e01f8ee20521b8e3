package com.garletra.fido2.client.logical.transport;

import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;

/**
 * The screen side of a local transport: the matchers ask it, on the main thread, to show the
 * biometric, passkey and safety-key steps; each step answers through the messenger.
 */
public interface TransportView {
    void onBiometricsMatch(BiometricData data, InternalMessenger messenger);

    void onBiometricsRecord(BiometricData data, InternalMessenger messenger);

    void onSafetyKeyRequest(SafetyKeyRequestData data, InternalMessenger messenger);

    void onSafetyKeyCreation(SafetyKeyCreationData data, InternalMessenger messenger);

    void onPasskeyRequest(PasskeyRequestData data, InternalMessenger messenger);

    void onPasskeyCreation(PasskeyCreationData data, InternalMessenger messenger);

    void onPasskeyFinish(Operation operation);

    void onSafetyFinish(Operation operation, boolean success);
}
