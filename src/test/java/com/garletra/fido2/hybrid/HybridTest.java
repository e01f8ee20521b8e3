package com.garletra.fido2.hybrid;

import com.garletra.fido2.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;


import app.credential.request.CreateRequest;
import app.credential.request.CredentialRequest;
import app.credential.request.GetCredentialRequest;
import app.fido.daemon.FidoCaProxy;
import app.fido2.AbstractFido2Application;
import app.noise.X962Codec;
import app.util.ByteUtils;
import app.qrcode.QrDataDecoder;

import ble.task.BleTask;

import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.client.Fido2QRAuthenticatorClient;
import com.garletra.fido2.client.HybridHand;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.hybrid.qr.QrContentsEncoder;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.param.client.RequestOptions;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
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
 * this device as the authenticator that scans it (J6). The public static helpers also serve the
 * start command (Start's entries "qr" and "fido-uri").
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
        FidoCaProxy.instance = null;
        Start.installCaller(CALLER, "example.com");
        relay = air();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
    }

    /**
     * What the two phones and the tunnel server give: Bluetooth LE on with its permissions, and a
     * relay on loopback that the code is pointed at.
     */
    public static TunnelRelay air() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AbstractFido2Application.appContext = app;
        TunnelRelay relay = new TunnelRelay();
        ShadowSystemProperties.override("fido2.hybrid.relay", relay.url());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        return relay;
    }

    /** What a camera reads off the QR bitmap (with a white border around it, as on a screen). */
    public static String scan(Bitmap bitmap) throws Exception {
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
        // CBOR {0: 1}: the public key (field 0) is a number, not bytes
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("FIDO:/00065697"));
        Activity screen = Robolectric.buildActivity(QRAuthenticatorActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
    }

    /** The screen of the initiating side: shows the QR code, reports errors. */
    public static class Initiator implements Fido2ApiClient.HybridCallback {
        public final BlockingQueue<Bitmap> qr = new LinkedBlockingQueue<>();
        public final BlockingQueue<Object> errors = new LinkedBlockingQueue<>();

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
            // picks the first passkey offered, as PasskeyRequestFragment answers a row's click
            messenger.sendResult(new PasskeyResult(PasskeyResult.RESULT.CONTINUE,
                    (PasskeyRequestData.Credential) data.getCredentials().get(0)));
        }

        public void onPasskeyCreation(PasskeyCreationData data, InternalMessenger messenger) {
            messenger.sendResult(new PasskeyResult(PasskeyResult.RESULT.CONTINUE));
        }

        public void onPasskeyFinish(Operation operation) {
        }

        public void onSafetyFinish(Operation operation, boolean success) {
        }
    }

    /** This device shows the QR code for request, as its QR screen starts it; the reply goes to replies. */
    public static Initiator showQr(CredentialRequest request, BlockingQueue<Object> replies) {
        Initiator screen = new Initiator();
        new Fido2ApiClient(request, replies::add).enableHybrid(screen);
        return screen;
    }

    private static CredentialRequest request(RequestOptions options) {
        CredentialRequest request = new CredentialRequest(new Intent());
        request.setOptions(options);
        request.setOrigin(CALLER);
        request.setSource(RequestSource.PUBLIC);
        return request;
    }

    /** Runs the main looper until the queue has an element. */
    public static Object await(BlockingQueue<?> queue) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object value = queue.poll(50, TimeUnit.MILLISECONDS);
            if (value != null) return value;
        }
        throw new AssertionError("nothing arrived");
    }

    private static AdvertiseData aired;

    /**
     * The radio between the two phones: a new advert of one reaches the other's scan (closeFirst,
     * if given, closes before); false while there is no new advert.
     */
    public static boolean airNewAdvert(TunnelRelay closeFirst) throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        AdvertiseData advert = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        if (advert == null || advert == aired) return false;
        aired = advert;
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
        return true;
    }

    private static void airAdvertToScan(TunnelRelay closeFirst) throws Exception {
        boolean sent = false;
        for (int i = 0; i < 600 && !(sent = airNewAdvert(closeFirst)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no advert", sent);
    }

    /**
     * One hybrid ceremony: the QR shown here is scanned by this program's authenticator side, whose
     * user agrees and lays a finger on the sensor; returns the reply to this side's caller.
     */
    private JSONObject hybrid(RequestOptions options) throws Exception {
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        Initiator screen = showQr(request(options), replies);
        String qr = scan((Bitmap) await(screen.qr));
        BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
        Fido2QRAuthenticatorClient authenticator = new Fido2QRAuthenticatorClient(
                new CredentialRequest(new Intent(Intent.ACTION_VIEW, Uri.parse(qr))), statuses::add);
        User user = new User();
        authenticator.execute(user);
        airAdvertToScan(null);
        Intent bio = (Intent) await(user.biometrics);
        Activity sensor = Robolectric.buildActivity(Class.forName(bio.getComponent().getClassName())
                .asSubclass(Activity.class), bio).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ShadowFingerprintManager) Shadow.extract(sensor.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        Intent reply = (Intent) await(replies);
        assertEquals((byte) 0, await(statuses));
        assertEquals(0, reply.getIntExtra("status", -1));
        return new JSONObject(reply.getStringExtra("message"));
    }

    @Test
    public void registrationAndSignInThroughTheRelaySucceed() throws Exception {
        JSONObject created = hybrid(CreateRequest.parseCreationOptions(CREATE, false));
        assertEquals("AuthenticatorAttestationResponse", created.getString("TAG"));
        JSONArray id = created.getJSONArray("credentialId");
        byte[] credentialId = new byte[id.length()];
        for (int i = 0; i < credentialId.length; i++) credentialId[i] = (byte) id.getInt(i);
        String get = new JSONObject().put("rpId", "example.com").put("challenge", "AAECAwQFBgcICQoLDA0ODw")
                .put("allowCredentials", new JSONArray().put(new JSONObject().put("type", "public-key")
                        .put("id", ByteUtils.base64Encode(credentialId)))).toString();
        JSONObject signed = hybrid(GetCredentialRequest.parseRequestOptions(get, false));
        assertEquals(id.toString(), signed.getJSONArray("credentialId").toString());
        assertTrue(signed.has("signature"));
    }

    @Test
    public void closingRelayAnswersConnectFailure() throws Exception {
        Initiator screen = showQr(request(CreateRequest.parseCreationOptions(CREATE, false)), new LinkedBlockingQueue<>());
        String qr = scan((Bitmap) await(screen.qr));
        Fido2QRAuthenticatorClient authenticator = new Fido2QRAuthenticatorClient(
                new CredentialRequest(new Intent(Intent.ACTION_VIEW, Uri.parse(qr))), r -> { });
        authenticator.execute(new User());
        airAdvertToScan(relay);
        assertEquals(Fido2ApiClient.Status.ERROR_CABLE_CONNECT, await(screen.errors));
    }
}
