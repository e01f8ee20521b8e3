/*
 * Binds a passkey for RP through the account app's "reg" request, then checks that PasskeyHand
 * sign-in detection compares the stored binding with the signed-in account. The signed-in account
 * is the system property "account.app.ssoid". The first test sets it and tearDown clears it, so
 * the second test runs with no account signed in whatever order JUnit picks. setUp prepares the
 * host, the application context, the chip key flag and the account SDK before any request is sent.
 */
package com.garletra.fido2.account;

import com.garletra.fido2.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.vendor.fido.FidoDaemonManager;

import app.fido.daemon.FidoCaProxy;
import app.fido2.AbstractFido2Application;
import app.util.Fido2Utils;

import com.garletra.fido2.passkey.PasskeyHand;
import com.garletra.fido2.passkey.hand.DetectionRequest;
import com.garletra.fido2.passkey.hand.DetectionResponse;
import com.platform.usercenter.account.ams.AcAccountConfig;
import com.platform.usercenter.account.ams.AcAccountManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import resources.StringRes;

/**
 * The account app binds a passkey for the account rp through Fido2AccountService; a later
 * sign-in for that rp is checked against the signed-in account by PasskeyHand.detection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ProviderLookupShadow.class)
public class Fido2AccountServiceTest {
    /**
     * Used both as rp.id in the bind message and as the rp the detection request names, so a
     * sign-in is checked against this same binding.
     */
    private static final String RP = "account.example.com";
    /**
     * Written as user.name when binding and as the signed-in ssoid, so the two match in the
     * success case.
     */
    private static final String SSOID = "100200300";
    private Application app;

    /** A device with the TE passkey feature. */
    @BeforeClass
    public static void device() {
        ShadowSystemProperties.override("ro.oplus.omes.e2ee.te.enable", "1");
    }

    @Before
    public void setUp() throws Exception {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        AbstractFido2Application.appContext = app;
        // Clears the static proxy instance so it is created again inside this test rather than
        // carried over from an earlier one.
        FidoCaProxy.instance = null;
        // The chip holds its TA key (written at start by the provisioning job).
        FidoDaemonManager.taKeyWritten = true;
        Start.accountApp(RP);
        AcAccountManager.init(app, new AcAccountConfig.Builder().setAppId("YOUR_APP_ID").setAppKey("YOUR_APP_KEY").create());
    }

    @After
    public void tearDown() {
        // Without this, an ssoid set by one test would still count as signed in for the next, and
        // noAccountSignedInSignInShowsTheAccountException could pass detection.
        System.clearProperty("account.app.ssoid");
    }

    /**
     * The account app's request: bind a passkey for RP to the account named by its ssoid. The SDK writes the options as JsonHelper does: byte arrays as numbers
     * (user.id holds base64 "AQID"), enums by name.
     */
    private Intent bind(String ssoid) throws Exception {
        // The reply Intent carries an int "status" (0 on success) and a "message" string.
        Intent request = new Intent().putExtra("operation", "reg").putExtra("versionCode", 211)
                .putExtra("message", "{\"rp\":{\"id\":\"" + RP + "\",\"name\":\"account\"},\"user\":{\"id\":[65,81,73,68],\"name\":\""
                        + ssoid + "\",\"displayName\":\"me\"},\"challenge\":[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15],"
                        + "\"pubKeyCredParams\":[{\"type\":\"PUBLIC_KEY\",\"alg\":\"ES256\"}]}");
        return Start.callAccount(request);
    }

    private DetectionResponse signInDetection() {
        // A SIGN detection for RP; the third argument is left null.
        return new PasskeyHand(app).detection(new DetectionRequest(DetectionRequest.Operation.SIGN, RP, null));
    }

    /**
     * Hex SHA-256 of the UTF-8 bytes, the form in which the "account" preferences hold the rp id
     * and the user name.
     */
    private static String sha256Hex(String s) {
        return Fido2Utils.sha256Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void signedInAccountBindsPasskeyThenSignInChecksTheAccount() throws Exception {
        System.setProperty("account.app.ssoid", SSOID);

        Intent reply = bind(SSOID);

        // The reply's message is the assertion text, so a failed bind shows the service's own
        // explanation; -1 stands for a missing status.
        assertEquals(reply.getStringExtra("message"), 0, reply.getIntExtra("status", -1));
        SharedPreferences prefs = app.getSharedPreferences("account", Context.MODE_PRIVATE);
        // Only hashes are stored, so the expected values are built with the same sha256Hex.
        assertEquals(sha256Hex(RP), prefs.getString("rpId", null));
        assertEquals(sha256Hex(SSOID), prefs.getString("userName", null));
        // The signed-in ssoid equals the bound user name, so detection reports safe.
        assertTrue(signInDetection().isSafe());

        // A different account now appears signed in, so the same RP binding no longer matches and
        // detection must report the account_exception text.
        System.setProperty("account.app.ssoid", "999888777");
        DetectionResponse other = signInDetection();
        assertFalse(other.isSafe());
        assertEquals(app.getString(StringRes.account_exception), other.getMessage());
    }

    @Test
    public void noAccountSignedInSignInShowsTheAccountException() throws Exception {
        // The bind reply is not checked here; the test only needs the stored binding for the
        // detection that follows.
        bind(SSOID);

        DetectionResponse detection = signInDetection();

        assertFalse(detection.isSafe());
        assertEquals(app.getString(StringRes.account_exception), detection.getMessage());
    }
}
