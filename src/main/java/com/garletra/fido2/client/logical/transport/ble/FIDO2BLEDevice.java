/*
 * connect opens GATT with this object as its callback, and the callbacks then run as a chain:
 * connection state, service discovery, reading the control point length, enabling status
 * notifications, and finally marking the device initialized and reporting onInitialized.
 * exchangeApdu runs on the caller's thread and blocks on writeDone for each frame;
 * onCharacteristicWrite releases it. Answers arrive separately in onCharacteristicChanged and go
 * to the notification listener. The response buffer and its expected length are shared between
 * exchangeApdu, which clears them, and that callback.
 */
package com.garletra.fido2.client.logical.transport.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.util.ByteUtils;
import app.util.FidoLogger;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * GATT client of a FIDO BLE authenticator (UUIDs and commands in BleConstants). Connecting
 * discovers the FIDO service, reads the control point length and enables notifications on the
 * status characteristic; the device is then initialized. A request goes out as MSG frames on the
 * control point, and the answer is gathered from status notifications. Once disconnected, the
 * device is discarded.
 */
public class FIDO2BLEDevice extends BluetoothGattCallback {
    private static final String TAG = "FIDO2BLEDevice";

    private final BluetoothDevice device;
    private final FIDO2BLEDeviceNotification notification;
    private final Context context;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic controlPoint;
    private BluetoothGattCharacteristic status;
    /**
     * Frame size used until the length read succeeds; a failed or short read keeps 20.
     */
    private int controlPointLength = 20;
    private volatile boolean connected;
    private volatile boolean initialized;
    private volatile boolean discarded;
    /**
     * Starts with no permits. Each successful write adds one, and each sent frame waits to take
     * one.
     */
    private final Semaphore writeDone = new Semaphore(0);
    private ByteArrayOutputStream response;
    private int responseLength;

    public FIDO2BLEDevice(BluetoothDevice device, FIDO2BLEDeviceNotification notification, Context context) {
        this.device = device;
        this.notification = notification;
        this.context = context;
    }

    public void connect(Context ctx) {
        FidoLogger.debug(TAG, "connect " + getAddress());
        // initialized is cleared so that exchangeApdu refuses requests until the chain reaches
        // onDescriptorWrite again.
        initialized = false;
        gatt = device.connectGatt(ctx == null ? context : ctx, false, this);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isInitialize() {
        return initialized;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public void disconnect() {
        // discarded is set here directly rather than left to the disconnect callback.
        discarded = true;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Sends one MSG request; each frame waits for the write of the one before. Returns false when
     * the device is not initialized or a write fails.
     */
    public boolean exchangeApdu(byte[] data) {
        if (!initialized) {
            return false;
        }
        // Drops any partial answer left over from an earlier request.
        response = null;
        int off = 0;
        // seq -1 is the initial frame with its header, and later frames are continuations. For 40
        // bytes with a 20-byte frame: 3 header bytes plus 17 data, then 1 plus 19, then 1 plus 4,
        // which makes three frames. The seq < 0 test still sends the header for empty data.
        for (int seq = -1; off < data.length || seq < 0; seq++) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            if (seq < 0) {
                frame.write(BleConstants.COMMAND_MSG);
                // write(int) keeps only the low 8 bits, so these two calls put the length in
                // big-endian order.
                frame.write(data.length >> 8);
                frame.write(data.length);
            } else {
                // Continuation sequence numbers run 0 to 127 and then wrap back to 0.
                frame.write(seq & 0x7f);
            }
            int clen = Math.min(data.length - off, controlPointLength - frame.size());
            frame.write(data, off, clen);
            off += clen;
            controlPoint.setValue(frame.toByteArray());
            controlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            try {
                // A write that is refused, or not acknowledged within CONNECT_TIMEOUT ms, ends the
                // request. Waiting for each acknowledgement keeps the frames in order.
                if (!gatt.writeCharacteristic(controlPoint) || !writeDone.tryAcquire(BleConstants.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    FidoLogger.error(TAG, "write failed");
                    return false;
                }
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
        FidoLogger.debug(TAG, "onConnectionStateChange " + state + " " + newState);
        // connected always follows the newest state reported.
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        if (connected) {
            gatt.discoverServices();
        } else {
            // Any state other than connected leaves the device unusable; exchangeApdu refuses
            // requests from then on.
            initialized = false;
            discarded = true;
        }
        notification.onConnectionStateChanged(this, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int state) {
        BluetoothGattService service = gatt.getService(BleConstants.FIDO2_SERVICE);
        if (state != BluetoothGatt.GATT_SUCCESS || service == null) {
            notification.onException(this, "FIDO service not found");
            return;
        }
        controlPoint = service.getCharacteristic(BleConstants.FIDO2_CONTROL_POINT);
        status = service.getCharacteristic(BleConstants.FIDO2_STATUS);
        // The result arrives in onCharacteristicRead, which continues the chain.
        gatt.readCharacteristic(service.getCharacteristic(BleConstants.FIDO2_CONTROL_POINT_LENGTH));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        byte[] value = characteristic.getValue();
        if (state == BluetoothGatt.GATT_SUCCESS && value != null && value.length >= 2) {
            // The value is masked to an unsigned 0 to 65535, so a raw short of -1 gives 65535.
            controlPointLength = ByteUtils.readShort(value, 0) & 0xFFFF;
        }
        // Notifications are enabled whether or not the length read succeeded.
        gatt.setCharacteristicNotification(status, true);
        BluetoothGattDescriptor config = status.getDescriptor(BleConstants.DESCRIPTOR_CONFIG_UUID);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int state) {
        if (state != BluetoothGatt.GATT_SUCCESS) {
            notification.onException(this, "enable notification failed");
            return;
        }
        // exchangeApdu accepts requests from this point only.
        initialized = true;
        notification.onInitialized(this);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        // A failed write releases nothing, so exchangeApdu waits out the timeout and returns
        // false.
        if (state == BluetoothGatt.GATT_SUCCESS) {
            writeDone.release();
        }
    }

    /**
     * Gathers status frames: KEEPALIVE is passed on, ERROR ends the request, MSG frames are
     * joined until the stated length has arrived.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] frame = characteristic.getValue();
        notification.onCharacteristicDataAvailable(this, frame);
        // With no answer in progress, the frame must be an initial frame: KEEPALIVE, MSG, or
        // anything else, which is reported as an error.
        if (response == null) {
            if (frame[0] == BleConstants.COMMAND_KEEPLIVE) {
                // The reason is the fourth byte, after the command and the two length bytes; 0
                // when the frame is shorter.
                notification.onKeepAlive(this, frame.length > 3 ? frame[3] : 0);
                return;
            }
            if (frame[0] != BleConstants.COMMAND_MSG) {
                notification.onException(this, "status " + ByteUtils.toHex(frame));
                return;
            }
            // Big-endian length; for example, bytes 0x01 0x02 give 258.
            responseLength = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
            response = new ByteArrayOutputStream();
            response.write(frame, 3, frame.length - 3);
        } else {
            // Continuation frames drop their sequence byte; the sequence is not checked.
            response.write(frame, 1, frame.length - 1);
        }
        // The answer is complete once at least the stated length has arrived. The buffer is
        // cleared before the listener runs, so the next frame starts a new answer.
        if (response.size() >= responseLength) {
            byte[] data = response.toByteArray();
            response = null;
            notification.onResponseAvailable(this, data);
        }
    }
}
