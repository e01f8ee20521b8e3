/*
 * Puts a SecurityKey stub behind Robolectric's USB, NFC and BLE shadows, so the app's transport
 * code talks to it as if it were a real device. usb, nfc and ble each store the key in the shared
 * static field, then set up the radio. The Nfc shadow passes each APDU to the key. The Usb shadow,
 * on each openDevice, starts a thread that pumps the connection's pipes through key.serveHid. nfc
 * starts a thread that shows the tag whenever reader mode starts. ble stages pairing, a GATT
 * server built at connect time, and a scan result. The background loops for USB and NFC end once
 * the field holds a different key.
 */
package com.garletra.fido2.transport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Parcelable;

import com.garletra.fido2.client.logical.transport.ble.BleConstants;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import securitykey.SecurityKey;

/**
 * A security key (stubs/securitykey) at one of the phone's radios, for the screens' tests and the
 * start command: plugged into USB, held at the NFC reader, or advertising over BLE.
 * Nfc and Usb are the shadows that carry the frames to the key; without a key they do what
 * Robolectric's do. Use them with @Config(shadows = {SecurityKeys.Nfc.class, SecurityKeys.Usb.class}).
 */
public class SecurityKeys {
    /**
     * Volatile because the background threads poll it. Setting another key ends the NFC loop and
     * makes the USB read return end of stream; null leaves the shadows acting as Robolectric's
     * own.
     */
    public static volatile SecurityKey key;

    /** The key's NFC side behind the IsoDep of a discovered tag. */
    @Implements(IsoDep.class)
    public static class Nfc extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            // The key's reply to each APDU is returned as the tag's answer.
            return key == null ? super.transceive(data) : key.nfc(data);
        }
    }

    /** The key's USB side on each connection opened to it. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // The real connection is opened first, so its shadow exists to be extracted below.
            UsbDeviceConnection connection = super.openDevice(device);
            // Captured once, so the thread can notice when the static field later moves to another
            // key.
            SecurityKey plugged = key;
            if (plugged == null) {
                return connection;
            }
            ShadowUsbDeviceConnection wire = Shadow.extract(connection);
            Thread thread = new Thread(() -> {
                // The host's pipe exists once the interface is claimed.
                while (ReflectionHelpers.getField(wire, "outgoingDataPipedInputStream") == null) {
                    Thread.yield();
                }
                // Robolectric's pipes wake a blocked reader only on flush (else it polls once a
                // second): the key looks for the host's data itself and flushes its own.
                InputStream host = wire.getOutgoingDataStream();
                plugged.serveHid(new FilterInputStream(host) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Waits in 1 ms steps for host data. If the key is replaced, it returns
                        // -1, ending the stream so serveHid can return.
                        while (host.available() == 0) {
                            if (key != plugged) {
                                return -1;
                            }
                            pause();
                        }
                        // Reached only when available() is above zero, so this read does not
                        // block.
                        return host.read(b, off, len);
                    }
                }, report -> {
                    // Each report from the key becomes incoming data on the host's connection.
                    wire.writeIncomingData(report);
                    // Reflection reaches the object that owns the data listener through its this$0
                    // field; its incoming pipe is then flushed so a blocked reader wakes at once.
                    // A failed flush is ignored.
                    Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(wire, "dataListener"), "this$0");
                    try {
                        ((OutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
                    } catch (IOException ignored) {
                    }
                });
            });
            // Daemon, so a server thread still waiting does not keep the JVM alive after the
            // tests.
            thread.setDaemon(true);
            thread.start();
            return connection;
        }
    }

    /** The key plugged into the USB port: a HID device with an interrupt endpoint each way. */
    public static void usb(SecurityKey securityKey) {
        key = securityKey;
        // Interface class 3 is the USB HID class. The endpoints are 0x81 (IN, with bit 7 set) and
        // 0x01 (OUT), both type 3 (interrupt), with 64-byte packets and an interval of 5.
        UsbInterface hid = new UsbInterface(0, 0, "FIDO", 3, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 3, 64, 5), new UsbEndpoint(0x01, 3, 64, 5)});
        UsbConfiguration configuration = new UsbConfiguration(1, "FIDO", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0, "Key", "Key", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        // The device is listed with the second argument false, meaning no permission is granted
        // for it yet.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
    }

    /** The key held at the reader (NFC on): each time the app starts reader mode, the tag is found. */
    public static void nfc(SecurityKey securityKey) {
        key = securityKey;
        // Declares the NFC feature before the default adapter is fetched.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter reader = shadowOf(NfcAdapter.getDefaultAdapter(context()));
        reader.setEnabled(true);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
        Thread thread = new Thread(() -> {
            // Runs while this key is current. The tag is dispatched once each time reader mode
            // turns on, then the loop waits for reader mode to end, so each reader-mode session
            // sees exactly one discovery.
            while (key == securityKey) {
                if (reader.isInReaderMode()) {
                    reader.dispatchTagDiscovered(tag);
                    while (reader.isInReaderMode() && key == securityKey) {
                        pause();
                    }
                }
                pause();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The key advertising the FIDO service (Bluetooth on, the app allowed to scan and connect),
     * paired when the app asks; its GATT server answers control point writes by status
     * notifications.
     */
    public static void ble(SecurityKey securityKey) {
        key = securityKey;
        Application app = context();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Grants the runtime permissions that scanning and connecting need.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(device).setName("Security Key");
        // The key accepts pairing; the system then announces the bond, as it does once paired.
        shadowOf(device).setCreatedBond(true);
        Thread pairing = new Thread(() -> {
            // Polls until the device's bond state reaches BOND_BONDED; only then are the bonded
            // devices set and the broadcast sent.
            while (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                pause();
            }
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        });
        // Daemon, so an unfinished wait for the bond does not hold the JVM.
        pairing.setDaemon(true);
        pairing.start();
        // Runs when the app connects to the device's GATT. It builds the server the app then
        // discovers: a writable control point, a notifying status with its config descriptor, and
        // a readable control point length.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BleConstants.FIDO2_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(BleConstants.FIDO2_CONTROL_POINT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(BleConstants.FIDO2_STATUS,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            status.addDescriptor(new BluetoothGattDescriptor(BleConstants.DESCRIPTOR_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic length = new BluetoothGattCharacteristic(BleConstants.FIDO2_CONTROL_POINT_LENGTH,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // Two bytes read as a big-endian length: 0*256+20 = 20, the same fragment size passed
            // to securityKey.ble below.
            length.setValue(new byte[]{0, 20});
            service.addCharacteristic(controlPoint);
            service.addCharacteristic(status);
            service.addCharacteristic(length);
            ShadowBluetoothGatt peer = Shadow.extract(gatt);
            peer.addDiscoverableService(service);
            // Lets the app enable notifications on status, which carries the key's answers.
            peer.allowCharacteristicNotification(status);
            BluetoothGattCallback client = peer.getGattCallback();
            // Wraps the app's own callback: other events pass straight through, but each control
            // point write also feeds the key.
            peer.setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int s, int n) { client.onConnectionStateChange(g, s, n); }
                public void onServicesDiscovered(BluetoothGatt g, int s) { client.onServicesDiscovered(g, s); }
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { client.onCharacteristicRead(g, c, s); }
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { client.onDescriptorWrite(g, d, s); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                    // The key's answer frames, each at most 20 bytes, are computed before the
                    // write is acknowledged. They are then delivered in order on another thread,
                    // each set as the status value before onCharacteristicChanged.
                    byte[][] answer = securityKey.ble(c.getValue(), 20);
                    client.onCharacteristicWrite(g, c, s);
                    radio(() -> {
                        for (byte[] frame : answer) {
                            status.setValue(frame);
                            client.onCharacteristicChanged(g, status);
                        }
                    });
                }
            });
            // The connected event comes from a separate thread, after the interceptor returns, not
            // within the connect call.
            radio(() -> client.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        });
        // flags (LE general discoverable, no BR/EDR), the FIDO service (0xFFFD)
        ScanRecord advertised = ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xFD, (byte) 0xFF});
        // The scan result carries the advertised record, with an RSSI of -50.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advertised, -50, 0L));
    }

    /**
     * Sleeps 1 ms. An interrupt is ignored, so the polling loops keep running.
     */
    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException ignored) {
        }
    }

    private static void radio(Runnable event) {
        // Each event runs on its own new, non-daemon thread, in no fixed order relative to other
        // radio events.
        new Thread(event).start();
    }

    private static Application context() {
        return RuntimeEnvironment.getApplication();
    }
}
