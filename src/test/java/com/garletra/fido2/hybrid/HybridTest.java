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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.fido.daemon.FidoCaProxy;
import app.fido2.AbstractFido2Application;
import app.noise.X962Codec;
import app.passkey.ui.QrCodeFragment;
import app.passkey.ui.QrCodeIntroFragment;
import app.util.ByteUtils;
import app.qrcode.QrDataDecoder;

import ble.task.BleTask;

import com.garletra.fido2.client.HybridHand;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.hybrid.qr.QrContentsEncoder;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.ui.Fido2Activity;
import com.garletra.fido2.ui.QRAuthenticatorActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemProperties;


import relay.TunnelRelay;

import resources.IdRes;

/**
 * Hybrid (QR) sign-in through the local tunnel relay: this device showing the QR code and
 * this device as the authenticator that scans it. The public static helpers also serve the
 * start command (Start's entries "qr" and "fido-uri").
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HybridTest {
    private static final String CHALLENGE = "[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15]";
    /** A registration (the SDK's JSON form) for an authenticator other than this device. */
    private static final String CREATE = "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},"
            + "\"user\":{\"id\":[65,81,73,68],\"name\":\"alice\",\"displayName\":\"Alice\"},\"challenge\":" + CHALLENGE
            + ",\"pubKeyCredParams\":[{\"type\":\"PUBLIC_KEY\",\"alg\":\"ES256\"}],"
            + "\"authenticatorSelection\":{\"authenticatorAttachment\":\"CROSS_PLATFORM\"}}";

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

    /** The QR intro cards (the tablet's QR panel): the last page shows its own text. */
    @Test
    public void qrIntroPagesShowTheirOwnText() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        host.get().setTheme(com.garletra.fido2.R.style.AppTheme);
        host.setup().get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new QrCodeIntroFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> shown = new ArrayList<>();
        host.get().getWindow().getDecorView().findViewsWithText(shown,
                host.get().getString(com.garletra.fido2.R.string.passkey_intro_content_3), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void malformedQrUriClosesTheScreen() {
        // CBOR {0: 1}: the public key (field 0) is a number, not bytes
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("FIDO:/00065697"));
        Activity screen = Robolectric.buildActivity(QRAuthenticatorActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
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

    /** The QR code Fido2Activity's QR screen shows, as a camera reads it off the screen; null if none shows. */
    private static String awaitQr(FragmentActivity screen) throws Exception {
        for (int i = 0; i < 600 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String qr = qrOnScreen(screen);
            if (qr != null) return qr;
            Thread.sleep(20);
        }
        return null;
    }

    /** The QR code the screen shows now, as a camera reads it; null while none shows. */
    public static String qrOnScreen(FragmentActivity screen) throws Exception {
        QrCodeFragment shown = (QrCodeFragment) screen.getSupportFragmentManager().findFragmentByTag("QRCodeFragment");
        Drawable qr = shown == null || shown.mContentView == null ? null
                : ((ImageView) shown.mContentView.findViewById(IdRes.qrcode_icon)).getDrawable();
        return qr instanceof BitmapDrawable ? scan(((BitmapDrawable) qr).getBitmap()) : null;
    }

    /** The caller app's request to Fido2Activity; this device has no passkey for it, so the QR screen comes. */
    private FragmentActivity client(String operation, String message) {
        ActivityController<Fido2Activity> client = Robolectric.buildActivity(Fido2Activity.class, new Intent()
                .putExtra("operation", operation).putExtra("versionCode", 211).putExtra("message", message));
        shadowOf(client.get()).setCallingPackage(CALLER);
        return client.setup().get();
    }

    /** The QR shown by client scanned by this program's authenticator screen (QRAuthenticatorActivity). */
    private FragmentActivity scanWithAuthenticator(FragmentActivity client) throws Exception {
        return Robolectric.buildActivity(QRAuthenticatorActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(awaitQr(client))))
                .setup().get();
    }

    /**
     * One hybrid ceremony through both screens: the authenticator's user goes on with the passkey
     * offered and lays a finger on the sensor; returns the reply to the caller of the QR side.
     */
    private JSONObject hybrid(String operation, String message) throws Exception {
        Intent reply = Start.runActivity(new Intent().putExtra("operation", operation).putExtra("versionCode", 211)
                .putExtra("message", message), CALLER, new ArrayDeque<>(Arrays.asList("confirm", "confirm")), new ArrayList<>(), true);
        assertEquals(0, reply.getIntExtra("status", -1));
        return new JSONObject(reply.getStringExtra("message"));
    }

    @Test
    public void registrationAndSignInThroughTheRelaySucceed() throws Exception {
        JSONObject created = hybrid("reg", CREATE);
        assertEquals("AuthenticatorAttestationResponse", created.getString("TAG"));
        JSONArray id = created.getJSONArray("credentialId");
        JSONObject signed = hybrid("sign", "{\"rpId\":\"example.com\",\"challenge\":" + CHALLENGE + ",\"allowList\":"
                + "[{\"type\":\"PUBLIC_KEY\",\"id\":" + id + ",\"transports\":[\"HYBRID\"]}]}");
        assertEquals(id.toString(), signed.getJSONArray("credentialId").toString());
        assertTrue(signed.has("signature"));
    }

    @Test
    public void closingRelayAnswersConnectFailure() throws Exception {
        FragmentActivity client = client("reg", CREATE);
        scanWithAuthenticator(client);
        airAdvertToScan(relay);
        DialogFragment failed = null;
        for (int i = 0; i < 600 && failed == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            failed = (DialogFragment) client.getSupportFragmentManager().findFragmentByTag("QrConnFailDialogFragment");
            Thread.sleep(20);
        }
        ((AlertDialog) failed.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ByteUtils.fromBcd(ClientStatus.NETWORK_ERR.getStatus()), shadowOf(client).getResultIntent().getIntExtra("status", -1));
    }
}
