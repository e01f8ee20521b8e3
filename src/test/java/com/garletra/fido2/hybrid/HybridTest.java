package com.garletra.fido2.hybrid;

import com.garletra.fido2.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.app.KeyguardManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;


import app.credential.request.CreateRequest;
import app.credential.request.CredentialRequest;
import app.fido.daemon.FidoCaProxy;
import app.fido2.AbstractFido2Application;
import app.noise.X962Codec;
import app.util.CryptoUtil;
import fido.FidoUtil;
import app.qrcode.QrDataDecoder;

import ble.task.BleTask;

import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.client.Fido2QRAuthenticatorClient;
import com.garletra.fido2.client.HybridHand;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.hybrid.qr.QrContentsEncoder;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.ui.QRAuthenticatorActivity;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.PasskeyResult;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;


import relay.TunnelRelay;

/**
 * Hybrid (QR) sign-in through the local tunnel relay: this device showing the QR code (J5) and
 * this device as the authenticator that scans it (J6).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HybridTest {
    private static final String CREATE = "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},"
            + "\"user\":{\"id\":\"AQID\",\"name\":\"alice\",\"displayName\":\"Alice\"},"
            + "\"challenge\":\"AAECAwQFBgcICQoLDA0ODw\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";

    private static final String CALLER = "com.example.app";
    private Application app;
    private TunnelRelay relay;

    /** A locked user build whose TA key comes from the provisioning server (on loopback here). */
    @BeforeClass
    public static void device() throws Exception {
        Start.device();
    }

    @Before
    public void setUp() throws Exception {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        AbstractFido2Application.appContext = app;
        FidoCaProxy.instance = null;
        // A secured screen lock and an enrolled finger.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setHasEnrolledFingerprints(true);
        // The signed caller, named by the rp's trust list as the app cached it.
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(caller);
        String url = "https://example.com/.well-known/fido2-trusted-facets.json";
        app.getSharedPreferences(CryptoUtil.md5Hex(url.getBytes()), 0).edit().putLong("time", Long.MAX_VALUE)
                .putStringSet("target", new HashSet<>(Arrays.asList(CALLER, FidoUtil.getSha256Fingerprint(app, CALLER))))
                .commit();
        relay = new TunnelRelay();
        ShadowSystemProperties.override("fido2.hybrid.relay", relay.url());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
    }

    /** What a camera reads off the QR bitmap (with a white border around it, as on a screen). */
    static String scan(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), border = 40;
        int[] pixels = new int[(w + 2 * border) * (h + 2 * border)];
        Arrays.fill(pixels, 0xffffffff);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                pixels[(y + border) * (w + 2 * border) + x + border] = (row[x] >>> 24) == 0 ? 0xffffffff : row[x];
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(w + 2 * border, h + 2 * border, pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void qrCodeShownDecodesToTheSameContents() throws Exception {
        QrContentsEncoder encoder = new QrContentsEncoder(QrContents.Operation.SIGN);
        Bitmap bitmap = new HybridHand(app).generateQrBitmap("FIDO:/" + encoder.getInitCode());
        String text = scan(bitmap);
        assertTrue(text.startsWith("FIDO:/"));
        QrDataDecoder decoder = new QrDataDecoder();
        assertTrue(decoder.decodeQrUri(Uri.parse(text)));
        assertArrayEquals(X962Codec.encodeCompressed(encoder.getEcdhPublicKey()), decoder.getPublicKey());
        assertArrayEquals(encoder.getQrKey(), decoder.getQrKey());
        assertEquals(QrContents.Operation.SIGN, decoder.getOperation());
    }

    @Test
    public void malformedQrUriClosesTheScreen() {
        // 4 digits are no whole byte count, so no QR contents come out of them
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("FIDO:/1234"));
        Activity screen = Robolectric.buildActivity(QRAuthenticatorActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
    }

    /** The screen of the initiating side: shows the QR code, reports errors. */
    static class Initiator implements Fido2ApiClient.HybridCallback {
        final BlockingQueue<Bitmap> qr = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> errors = new LinkedBlockingQueue<>();

        public void onConnecting() {
        }

        public void onDomains(String[] domains) {
        }

        public boolean checkDomains(String[] myDomains) {
            errors.add("permissions " + Arrays.toString(myDomains));
            return false;
        }

        public void onQrCode(Bitmap qrBitmap) {
            qr.add(qrBitmap);
        }

        public boolean onError(Fido2ApiClient.Status status, Intent intentForSettings) {
            errors.add(status);
            return false;
        }
    }

    /** The user on the authenticating side: agrees to each step. */
    static class User implements ctap.HybridCallback {
        final BlockingQueue<Object> errors = new LinkedBlockingQueue<>();
        final BlockingQueue<Intent> biometrics = new LinkedBlockingQueue<>();

        public void onPrepareLoading(QrContents.Operation operation) {
        }

        public void onCloseLoading() {
        }

        public void onBlePermissionGranted(String[] permissions) {
        }

        public void onBlePermissionDenied(String[] permissions) {
            errors.add("permissions");
        }

        public void onHybridError(Fido2QRAuthenticatorClient.Status status) {
            errors.add(status);
        }

        public void onBiometricsMatch(BiometricData data, InternalMessenger messenger) {
            // the matcher's screen, started as QRAuthenticatorActivity starts it
            biometrics.add(new Intent(RuntimeEnvironment.getApplication(), data.getMatchInfo().getMatcherClass())
                    .putExtra("matcherType", data.getMatcherType().ordinal()).putExtra("title", "verify")
                    .putExtra("subtitle", "").putExtra("finalChallenge", data.getUvt())
                    .putExtra("transactionText", data.getMessage()).putExtra("callback", messenger));
        }

        public void onBiometricsRecord(BiometricData data, InternalMessenger messenger) {
        }

        public void onSafetyKeyRequest(SafetyKeyRequestData data, InternalMessenger messenger) {
        }

        public void onSafetyKeyCreation(SafetyKeyCreationData data, InternalMessenger messenger) {
        }

        public void onPasskeyRequest(PasskeyRequestData data, InternalMessenger messenger) {
            messenger.sendResult(new PasskeyResult(PasskeyResult.RESULT.CONTINUE));
        }

        public void onPasskeyCreation(PasskeyCreationData data, InternalMessenger messenger) {
            messenger.sendResult(new PasskeyResult(PasskeyResult.RESULT.CONTINUE));
        }

        public void onPasskeyFinish(Operation operation) {
        }

        public void onSafetyFinish(Operation operation, boolean success) {
        }
    }

    private Fido2ApiClient startInitiator(Initiator screen, BlockingQueue<Object> replies) throws Exception {
        CredentialRequest request = new CredentialRequest(new Intent());
        request.setOptions(CreateRequest.parseCreationOptions(CREATE, false));
        request.setOrigin(CALLER);
        request.setSource(RequestSource.PUBLIC);
        Fido2ApiClient client = new Fido2ApiClient(request, replies::add);
        client.enableHybrid(screen);
        return client;
    }

    /** Runs the main looper until the queue has an element. */
    private Object await(BlockingQueue<?> queue) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object value = queue.poll(50, TimeUnit.MILLISECONDS);
            if (value != null) return value;
        }
        throw new AssertionError("nothing arrived");
    }

    /** The radio between the two phones: the advert of one reaches the other's scan. */
    private void airAdvertToScan(TunnelRelay closeFirst) throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        AdvertiseData advert = null;
        for (int i = 0; i < 600 && advert == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            advert = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        }
        assertNotNull("no advert", advert);
        if (closeFirst != null) closeFirst.close();
        byte[] data = advert.getServiceData().get(new ParcelUuid(BleTask.PRIMARY_UUID));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(3 + data.length);
        raw.write(0x16);
        raw.write(0xF9);
        raw.write(0xFF);
        raw.write(data);
        ScanRecord record = ScanRecord.parseFromBytes(raw.toByteArray());
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -50, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
    }

    @Test
    public void registrationThroughTheRelayReachesAReply() throws Exception {
        Initiator screen = new Initiator();
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        startInitiator(screen, replies);
        String qr = scan((Bitmap) await(screen.qr));
        System.out.println("QR contents: " + qr);

        Intent scanned = new Intent(Intent.ACTION_VIEW, Uri.parse(qr));
        BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
        Fido2QRAuthenticatorClient authenticator = new Fido2QRAuthenticatorClient(new CredentialRequest(scanned), statuses::add);
        assertTrue(authenticator.isQrSupported());
        User user = new User();
        authenticator.execute(user);
        airAdvertToScan(null);

        // The user lays a finger on the sensor when the matcher's screen asks.
        Intent bio = (Intent) await(user.biometrics);
        Activity screen2 = Robolectric.buildActivity(Class.forName(bio.getComponent().getClassName())
                .asSubclass(Activity.class), bio).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ShadowFingerprintManager) Shadow.extract(screen2.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        // The authenticator's CTAP status byte comes back to this side's caller in the reply.
        Intent reply = (Intent) await(replies);
        Byte status = (Byte) await(statuses);
        JSONObject message = new JSONObject(reply.getStringExtra("message"));
        System.out.println("authenticator status " + status + ", reply " + reply.getExtras());
        assertEquals(status.byteValue(), (byte) message.getInt("errorCode"));
    }

    @Test
    public void closingRelayAnswersConnectFailure() throws Exception {
        Initiator screen = new Initiator();
        startInitiator(screen, new LinkedBlockingQueue<>());
        String qr = scan((Bitmap) await(screen.qr));
        Fido2QRAuthenticatorClient authenticator = new Fido2QRAuthenticatorClient(
                new CredentialRequest(new Intent(Intent.ACTION_VIEW, Uri.parse(qr))), r -> { });
        authenticator.execute(new User());
        airAdvertToScan(relay);
        assertEquals(Fido2ApiClient.Status.ERROR_CABLE_CONNECT, await(screen.errors));
    }
}
