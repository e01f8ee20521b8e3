package com.garletra.fido2.transport;

import com.garletra.fido2.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Parcelable;

import analytics.TrackHelper;


import app.fido2.AbstractFido2Application;

import app.credential.request.CreateRequest;

import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.client.logical.transport.ble.BleConstants;
import com.garletra.fido2.client.logical.transport.ble.BleTransport;
import com.garletra.fido2.client.logical.transport.ble.FIDO2BLEDevice;
import com.garletra.fido2.client.logical.transport.ble.FIDO2BLEDeviceNotification;
import com.garletra.fido2.param.client.AuthenticatorAssertionResponse;
import com.garletra.fido2.param.client.AuthenticatorAttestationResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialType;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import fido.client.Fido2Processor;

import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nfc.NfcTransport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import securitykey.SecurityKey;

import usb.UsbChannelFactory;

/**
 * J4: register and sign in on a security key over USB, NFC and BLE, through the channels the
 * executors open and the processor they run; the key (stubs/securitykey) computes its answers
 * with the in-app authenticator. The radios are Robolectric's shadows with the key behind them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {SecurityKeyTest.KeyIsoDep.class, SecurityKeyTest.KeyUsbManager.class})
public class SecurityKeyTest {
    private static final String RP = "example.com";
    static SecurityKey key;
    private Context context;
    private final List<String> shown = new ArrayList<>();
    private final List<String> pins = new ArrayList<>();

    /** The key's NFC side behind the IsoDep shadow. */
    @Implements(IsoDep.class)
    public static class KeyIsoDep extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            return key.nfc(data);
        }
    }

    /** The key's USB side on each connection opened to it. */
    @Implements(UsbManager.class)
    public static class KeyUsbManager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            ShadowUsbDeviceConnection wire = Shadow.extract(connection);
            Thread thread = new Thread(() -> {
                // The host's pipe exists once the interface is claimed.
                while (ReflectionHelpers.getField(wire, "outgoingDataPipedInputStream") == null) {
                    Thread.yield();
                }
                key.serveHid(wire.getOutgoingDataStream(), wire::writeIncomingData);
            });
            thread.setDaemon(true);
            thread.start();
            return connection;
        }
    }

    @Before
    public void setUp() {
        Start.host();
        context = RuntimeEnvironment.getApplication();
        AbstractFido2Application.appContext = context;
        // The caller is this app, signed like the platform, so the facet check passes offline.
        for (String pkg : new String[]{context.getPackageName(), "android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    /** The screens' side: answers PIN prompts from pins and confirms every retry. */
    private final Fido2Processor.UserInteraction user = new Fido2Processor.UserInteraction() {
        public void requestPin(Fido2Processor.ResultCallback onResult) { shown.add("pin"); onResult.onResult(pins.remove(0)); }
        public void confirmPinRetry(Fido2Processor.ResultCallback onResult) { shown.add("retry"); onResult.onResult(true); }
        public void onPinBlocked(Runnable onDone) { shown.add("blocked"); onDone.run(); }
        public void onPinVerified() { shown.add("verified"); }
        public void requestCredentialSelection(List<PublicKeyCredentialUserEntity> c, Fido2Processor.ResultCallback r) { r.onResult(0); }
    };

    /** Runs the processor as the executors do, on a worker, while the main looper serves prompts. */
    private AuthenticatorResponse process(Transport transport, RequestOptions options) throws Exception {
        FutureTask<AuthenticatorResponse> task = new FutureTask<>(() -> {
            Fido2Processor processor = new Fido2Processor(context.getPackageName(), RequestSource.PUBLIC, transport, new TrackHelper(context));
            processor.setListener(user);
            return processor.processRequest(options);
        });
        new Thread(task).start();
        for (int i = 0; i < 6000 && !task.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.MILLISECONDS);
    }

    private static PublicKeyCredentialCreationOptions register() throws Exception {
        PublicKeyCredentialCreationOptions options = CreateRequest.parseCreationOptions("{\"rp\":{\"id\":\"" + RP + "\",\"name\":\"Example\"},"
                + "\"user\":{\"id\":\"AQID\",\"name\":\"alice\",\"displayName\":\"Alice\"},\"challenge\":\"AAAAAAAAAAAAAAAAAAAAAA\","
                + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}", false);
        options.setOrigin("https://" + RP);
        return options;
    }

    private static PublicKeyCredentialRequestOptions signIn(byte[] credentialId) {
        PublicKeyCredentialDescriptor allowed = new PublicKeyCredentialDescriptor();
        allowed.type = PublicKeyCredentialType.PUBLIC_KEY;
        allowed.id = credentialId;
        return new PublicKeyCredentialRequestOptions(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, RP,
                Collections.singletonList(allowed), null, 60.0, null, "https://" + RP);
    }

    /** Registers, then signs in with the new credential; both over channels from open. */
    private AuthenticatorAttestationResponse registerAndSignIn(java.util.concurrent.Callable<Transport> open) throws Exception {
        AuthenticatorAttestationResponse made = (AuthenticatorAttestationResponse) process(open.call(), register());
        AuthenticatorAssertionResponse signed = (AuthenticatorAssertionResponse) process(open.call(), signIn(made.getCredentialId()));
        assertArrayEquals(made.getCredentialId(), signed.getCredentialId());
        assertTrue(signed.getSignature().length > 0);
        return made;
    }

    private Transport usb() {
        UsbInterface hid = new UsbInterface(0, 0, "FIDO", 3, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 3, 64, 5), new UsbEndpoint(0x01, 3, 64, 5)});
        UsbConfiguration configuration = new UsbConfiguration(1, "FIDO", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0, "Key", "Key", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return UsbChannelFactory.open(manager, device);
    }

    private static Transport nfc() {
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
        return new NfcTransport(IsoDep.get(tag));
    }

    /** A BLE key: the FIDO GATT service, answering control point writes by status notifications. */
    private Transport ble() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BleConstants.FIDO2_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(BleConstants.FIDO2_CONTROL_POINT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(BleConstants.FIDO2_STATUS,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            status.addDescriptor(new BluetoothGattDescriptor(BleConstants.DESCRIPTOR_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic length = new BluetoothGattCharacteristic(BleConstants.FIDO2_CONTROL_POINT_LENGTH,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            length.setValue(new byte[]{0, 20});
            service.addCharacteristic(controlPoint);
            service.addCharacteristic(status);
            service.addCharacteristic(length);
            ShadowBluetoothGatt peer = Shadow.extract(gatt);
            peer.addDiscoverableService(service);
            peer.allowCharacteristicNotification(status);
            BluetoothGattCallback client = peer.getGattCallback();
            peer.setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int s, int n) { client.onConnectionStateChange(g, s, n); }
                public void onServicesDiscovered(BluetoothGatt g, int s) { client.onServicesDiscovered(g, s); }
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { client.onCharacteristicRead(g, c, s); }
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { client.onDescriptorWrite(g, d, s); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                    byte[][] answer = key.ble(c.getValue(), 20);
                    client.onCharacteristicWrite(g, c, s);
                    radio(() -> {
                        for (byte[] frame : answer) {
                            status.setValue(frame);
                            client.onCharacteristicChanged(g, status);
                        }
                    });
                }
            });
            radio(() -> client.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        });
        BleTransport transport = new BleTransport(context, device, notification);
        assertTrue(transport.connect());
        return transport;
    }

    private static void radio(Runnable event) {
        new Thread(event).start();
    }

    private final FIDO2BLEDeviceNotification notification = new FIDO2BLEDeviceNotification() {
        public void onInitialized(FIDO2BLEDevice d) { }
        public void onConnectionStateChanged(FIDO2BLEDevice d, int state) { }
        public void onResponseAvailable(FIDO2BLEDevice d, byte[] response) { }
        public void onKeepAlive(FIDO2BLEDevice d, int reason) { }
        public void onCharacteristicDataAvailable(FIDO2BLEDevice d, byte[] data) { }
        public void onException(FIDO2BLEDevice d, String errorMessage) { }
    };

    @Test
    public void registerAndSignInOverUsb() throws Exception {
        key = new SecurityKey(context, null, false);
        registerAndSignIn(this::usb);
    }

    @Test
    public void registerAndSignInOverNfc() throws Exception {
        key = new SecurityKey(context, null, false);
        registerAndSignIn(SecurityKeyTest::nfc);
    }

    @Test
    public void registerAndSignInOverBle() throws Exception {
        key = new SecurityKey(context, null, false);
        registerAndSignIn(this::ble);
    }

    @Test
    public void pinKeyAsksForThePinAndAWrongPinOffersARetry() throws Exception {
        key = new SecurityKey(context, "1234", false);
        pins.add("9999");
        pins.add("1234");
        assertTrue(process(usb(), register()) instanceof AuthenticatorAttestationResponse);
        assertEquals("[pin, retry, pin, verified]", shown.toString());
        assertEquals(8, key.pinRetries);
    }

    @Test
    public void u2fOnlyKeyGoesThroughU2F() throws Exception {
        key = new SecurityKey(context, null, true);
        for (AuthenticatorAttestationResponse made : new AuthenticatorAttestationResponse[]{registerAndSignIn(SecurityKeyTest::nfc), registerAndSignIn(this::usb)}) {
            Map attestation = (Map) CborDecoder.decode(made.getAttestationObject()).get(0);
            assertEquals(new UnicodeString("fido-u2f"), attestation.get(new UnicodeString("fmt")));
        }
    }
}
