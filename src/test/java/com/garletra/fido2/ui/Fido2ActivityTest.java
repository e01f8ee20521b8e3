/*
 * Drives Fido2Activity through Start.runActivity for registration and sign-in requests from
 * CALLER, checking replies down to the bytes. register reads the credential's P-256 public key out
 * of the attested credential data in authData. signsWith verifies the assertion signature with
 * that key and returns the signature counter, so each sign test registers first. A fresh screens
 * list per test records the fragments shown. The final test hosts RecordBiometricsFragment
 * directly and reads its result from an InternalMessenger.
 */
package com.garletra.fido2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.passkey.ui.RecordBiometricsFragment;
import app.util.ByteUtils;

import com.garletra.fido2.R;
import com.garletra.fido2.Start;
import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.param.client.ClientStatus;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Register and sign in through Fido2Activity, the user played by Start.runActivity: the
 * screens' buttons, the list row and the biometric sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class Fido2ActivityTest {
    private static final String CALLER = "com.example.app";
    private static final String RP = "example.com";
    /**
     * Recreated in setUp, so each test sees only its own screens.
     */
    private List<String> screens;

    @BeforeClass
    public static void host() throws Exception {
        Start.host();
        Start.device();
    }

    @Before
    public void setUp() throws Exception {
        screens = new ArrayList<>();
        Start.installCaller(CALLER, RP);
    }

    private JSONObject run(String operation, String message, String... play) throws Exception {
        Intent request = new Intent().putExtra("operation", operation).putExtra("versionCode", 211)
                .putExtra("message", message);
        Intent reply = Start.runActivity(request, CALLER, Arrays.asList(play), screens);
        if (reply == null) {
            // A missing reply becomes an empty object. ok then throws on the absent "status";
            // noCredentialShowsTheOtherWays does not read the reply at all.
            return new JSONObject();
        }
        // Status is -1 when the reply lacks the extra; the message is kept as unparsed text.
        return new JSONObject().put("status", reply.getIntExtra("status", -1))
                .put("message", reply.getStringExtra("message"));
    }

    /** The SDK's JSON form (the app's JsonHelper): byte[] as number arrays, enums by name. */
    private static String bytes(byte[] b) {
        // Java bytes are signed, so bytes({1,-2}) gives "[1,-2]", and values above 127 print as
        // negatives.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < b.length; i++) {
            sb.append(i > 0 ? "," : "").append(b[i]);
        }
        return sb.append("]").toString();
    }

    /**
     * Sixteen zero bytes; the trailing comma lets reg append the next field.
     */
    private static final String CHALLENGE = "\"challenge\":" + bytes(new byte[16]) + ",";

    private static String reg(String user) {
        // The user id is the bytes of the base64 text of the name, so "alice" (5 bytes) yields 8
        // ASCII bytes, padding included.
        return "{\"rp\":{\"id\":\"" + RP + "\",\"name\":\"Example\"},\"user\":{\"id\":" + bytes(Base64.getEncoder().encode(user.getBytes()))
                + ",\"name\":\"" + user + "\",\"displayName\":\"" + user + "\"}," + CHALLENGE
                + "\"pubKeyCredParams\":[{\"type\":\"PUBLIC_KEY\",\"alg\":\"ES256\"}],"
                + "\"authenticatorSelection\":{\"residentKey\":\"PREFERRED\"}}";
    }

    /**
     * Uses CHALLENGE without its trailing comma as the last field of the object.
     */
    private static final String SIGN = "{\"rpId\":\"" + RP + "\"," + CHALLENGE.substring(0, CHALLENGE.length() - 1) + "}";

    private static int status(ClientStatus status) {
        // Gives the integer that ByteUtils.fromBcd makes from the ClientStatus value, the form the
        // reply's status extra is compared in.
        return ByteUtils.fromBcd(status.getStatus());
    }

    private static JSONObject ok(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), status(ClientStatus.OK), reply.getInt("status"));
        // Returns the reply's message parsed as JSON, only after the status is confirmed OK.
        return new JSONObject(reply.getString("message"));
    }

    /** Registers user; returns the new credential's public key (from its COSE key in authData). */
    private PublicKey register(String user) throws Exception {
        JSONObject credential = ok(run("reg", reg(user), "confirm"));
        byte[] authData = Start.bytes(credential, "authenticatorData");
        // authData starts with the SHA-256 of the rp id, 32 bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(RP.getBytes()), Arrays.copyOf(authData, 32));
        // attested credential data: aaguid(16) length(2) id COSE-key
        int idLength = (authData[53] & 0xff) << 8 | (authData[54] & 0xff);
        assertArrayEquals(Start.bytes(credential, "credentialId"), Arrays.copyOfRange(authData, 55, 55 + idLength));
        // The COSE key fills the rest of authData after the id; only its first CBOR item is
        // decoded.
        Map cose = (Map) CborDecoder.decode(Arrays.copyOfRange(authData, 55 + idLength, authData.length)).get(0);
        AlgorithmParameters p256 = AlgorithmParameters.getInstance("EC");
        p256.init(new ECGenParameterSpec("secp256r1"));
        // COSE labels -2 and -3 hold the EC2 x and y coordinates; the signum of 1 reads them as
        // unsigned.
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, ((ByteString) cose.get(new NegativeInteger(-2))).getBytes()),
                new BigInteger(1, ((ByteString) cose.get(new NegativeInteger(-3))).getBytes())),
                p256.getParameterSpec(ECParameterSpec.class)));
    }

    /** Signs in with the given moves; checks the signature with key and returns the counter. */
    private long signsWith(PublicKey key, String... play) throws Exception {
        JSONObject assertion = ok(run("sign", SIGN, play));
        byte[] authData = Start.bytes(assertion, "authenticatorData");
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(authData);
        // The signed data is authData followed by the SHA-256 of clientDataJSON, so both updates
        // must come in this order.
        verifier.update(MessageDigest.getInstance("SHA-256").digest(Start.bytes(assertion, "clientDataJson")));
        assertTrue(verifier.verify(Start.bytes(assertion, "signature")));
        // The counter is the 4 bytes at offset 33, after rpIdHash (32) and flags (1). It is masked
        // to an unsigned long, so a counter with its top bit set does not turn negative.
        return ByteUtils.bytesToIntAt(authData, 33) & 0xffffffffL;
    }

    @Test
    public void registersAfterConfirmAndBiometrics() throws Exception {
        register("alice");
        // Shows the request went through the passkey creation screen.
        assertTrue(screens.toString(), screens.contains("PasskeyCreationFragment"));
    }

    @Test
    public void clientDataNamesTheCallerByItsKeyHash() throws Exception {
        JSONObject credential = ok(run("reg", reg("alice"), "confirm"));
        // The caller's first signing certificate, whose SHA-256 forms the origin.
        byte[] cert = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(CALLER, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        // base64url without padding, as the rp checks the origin
        String hash = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert));
        assertEquals("android:apk-key-hash:" + hash,
                new JSONObject(new String(Start.bytes(credential, "clientDataJson"))).getString("origin"));
    }

    @Test
    public void cancelOnTheFirstScreen() throws Exception {
        JSONObject reply = run("reg", reg("alice"), "cancel");
        // the authenticator's "operation denied" (0x27), answered as OTHER
        assertEquals(status(ClientStatus.OTHER), reply.getInt("status"));
        // The reply message carries the underlying code in "errorCode".
        assertEquals(0x27, new JSONObject(reply.getString("message")).getInt("errorCode"));
    }

    @Test
    public void registeredPasskeySignsIn() throws Exception {
        PublicKey key = register("alice");
        long first = signsWith(key, "confirm");
        assertTrue(screens.contains("PasskeyRequestFragment"));
        // A second sign-in must raise the counter above the first one's.
        assertTrue(signsWith(key, "confirm") > first);
    }

    @Test
    public void chosenOfTwoSigns() throws Exception {
        PublicKey alice = register("alice");
        PublicKey bob = register("bob");
        // the list shows the newest first
        signsWith(alice, "pick:1");
        signsWith(bob, "pick:0");
    }

    @Test
    public void noCredentialShowsTheOtherWays() throws Exception {
        // No moves are played: with no passkey, the test only checks which screens appear.
        run("sign", SIGN);
        assertTrue(screens.toString(), screens.contains("QrCodeFragment"));
    }

    @Test
    public void callerTheRpsTrustListDoesNotNameIsRefused() throws Exception {
        // A second app, linked to another rp, requests registration for example.com with an empty
        // move list.
        Start.installCaller("com.example.other", "other.example");
        Intent reply = Start.runActivity(new Intent().putExtra("operation", "reg").putExtra("versionCode", 211)
                .putExtra("message", reg("alice")), "com.example.other", Arrays.asList(), screens);
        assertEquals(status(ClientStatus.SECURITY_ERR), reply.getIntExtra("status", -1));
    }

    /** No fingerprint sensor and no screen lock yet: the screen lock the user then sets up counts. */
    @Test
    public void screenLockSetUpForThePasskeyCounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(false);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        // Declares the named system feature on the shadow package manager.
        shadowOf(app.getPackageManager()).setSystemFeature("ro.oplus.security.fido2.ls.supported", true);
        List<BiometricResult> results = new ArrayList<>();
        // Collects each BiometricResult the fragment sends, handled on the main looper.
        InternalMessenger<?> messenger = new InternalMessenger<>(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                results.add((BiometricResult) message.obj);
            }
        });
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup creates the activity, since the fragment's androidx
        // AlertDialog needs an AppCompat theme.
        host.get().setTheme(R.style.AppTheme);
        host.setup().get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                RecordBiometricsFragment.newInstance(messenger, MatcherType.INTERNAL)).commitNow();
        // The fragment shows a list dialog; clicking row 0 picks its first option.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        // back from the settings screen with the lock set
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // Pausing and resuming stands in for returning from settings; idling the main looper then
        // delivers any posted message to the handler.
        host.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one result must arrive, and it must be SUCCESS.
        assertEquals(1, results.size());
        assertTrue(results.get(0).hasResult(BiometricResult.RESULT.SUCCESS));
    }
}
