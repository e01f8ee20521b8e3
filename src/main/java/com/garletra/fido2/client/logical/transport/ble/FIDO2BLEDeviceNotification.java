package com.garletra.fido2.client.logical.transport.ble;

/**
 * Events of a FIDO2BLEDevice. They arrive on the Bluetooth callback thread.
 */
public interface FIDO2BLEDeviceNotification {

    void onInitialized(FIDO2BLEDevice descriptor);

    void onConnectionStateChanged(FIDO2BLEDevice descriptor, int state);

    void onResponseAvailable(FIDO2BLEDevice descriptor, byte[] response);

    void onKeepAlive(FIDO2BLEDevice descriptor, int reason);

    void onCharacteristicDataAvailable(FIDO2BLEDevice descriptor, byte[] data);

    void onException(FIDO2BLEDevice descriptor, String errorMessage);
}
