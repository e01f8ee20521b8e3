package com.garletra.fido2.client.logical.transport.ble;

/**
 * Events of a FIDO2BLEDevice. They arrive on the Bluetooth callback thread.
 */
public interface FIDO2BLEDeviceNotification {

    void onInitialized(FIDO2BLEDevice device);

    void onConnectionStateChanged(FIDO2BLEDevice device, int state);

    void onResponseAvailable(FIDO2BLEDevice device, byte[] response);

    void onKeepAlive(FIDO2BLEDevice device, int reason);

    void onCharacteristicDataAvailable(FIDO2BLEDevice device, byte[] data);

    void onException(FIDO2BLEDevice device, String errorMessage);
}
