package com.garletra.fido2.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.util.ByteUtils;

import com.garletra.fido2.Start;
import com.garletra.fido2.param.client.ClientStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import resources.StringRes;

import securitykey.SecurityKey;

/**
 * Register and sign in on a security key over USB, NFC and BLE through Fido2Activity's
 * screens, the user played by Start.runActivity (the transport row, the BLE device, the PIN). The
 * key (stubs/securitykey) computes its answers with the in-app authenticator; it sits behind
 * Robolectric's radios (SecurityKeys).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SecurityKeys.Nfc.class, SecurityKeys.Usb.class})
public class SecurityKeyTest {
    private static final String CALLER = "com.example.app";
    private static final String RP = "example.com";
    private final List<String> screens = new ArrayList<>();

    @BeforeClass
    public static void host() throws Exception {
        Start.host();
        Start.device();
    }

    @Before
    public void setUp() throws Exception {
        Start.installCaller(CALLER, RP);
    }

    private static SecurityKey key(String pin, boolean u2fOnly) throws Exception {
        return new SecurityKey(RuntimeEnvironment.getApplication(), pin, u2fOnly);
    }

    /** Runs the request through Fido2Activity; the reply's message, checked to be OK. */
    private JSONObject run(String operation, String message, String... play) throws Exception {
        Intent request = new Intent().putExtra("operation", operation).putExtra("versionCode", 211)
                .putExtra("message", message);
        Intent reply = Start.runActivity(request, CALLER, Arrays.asList(play), screens);
        assertTrue(screens.toString(), reply != null);
        assertEquals(reply.getStringExtra("message"), ByteUtils.fromBcd(ClientStatus.OK.getStatus()), reply.getIntExtra("status", -1));
        return new JSONObject(reply.getStringExtra("message"));
    }

    /** The row of SelectFragment that names the transport. */
    private static String row(int label) {
        return "pick:" + RuntimeEnvironment.getApplication().getString(label);
    }

    /** A security key is cross-platform; the request offers the three radios, so SelectFragment asks which. */
    private JSONObject register(String user, String... play) throws Exception {
        return run("reg", "{\"rp\":{\"id\":\"" + RP + "\",\"name\":\"Example\"},\"user\":{\"id\":"
                + new JSONArray(Base64.getEncoder().encodeToString(user.getBytes()).getBytes()) + ","
                + "\"name\":\"" + user + "\",\"displayName\":\"" + user + "\"},\"challenge\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16],"
                + "\"pubKeyCredParams\":[{\"type\":\"PUBLIC_KEY\",\"alg\":\"ES256\"}],"
                + "\"authenticatorSelection\":{\"authenticatorAttachment\":\"CROSS_PLATFORM\"},"
                + "\"extensions\":{\"regTransports\":[\"usb\",\"nfc\",\"ble\"]}}", play);
    }

    /** Signs in with the credential, which the rp knows to be on a key at that transport. */
    private JSONObject signIn(JSONObject credential, String transport, String... play) throws Exception {
        JSONObject assertion = run("sign", "{\"rpId\":\"" + RP + "\",\"challenge\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16],"
                + "\"allowList\":[{\"type\":\"PUBLIC_KEY\",\"id\":" + credential.getJSONArray("credentialId")
                + ",\"transports\":[\"" + transport + "\"]}]}", play);
        assertEquals(credential.getJSONArray("credentialId").toString(), assertion.getJSONArray("credentialId").toString());
        assertTrue(assertion.getJSONArray("signature").length() > 0);
        return assertion;
    }

    @Test
    public void registerAndSignInOverUsb() throws Exception {
        SecurityKeys.usb(key(null, false));
        signIn(register("alice", row(StringRes.usb_verify)), "USB");
        assertEquals("[SelectFragment, UsbFragment, UsbFragment]", screens.toString());
    }

    @Test
    public void registerAndSignInOverNfc() throws Exception {
        SecurityKeys.nfc(key(null, false));
        signIn(register("alice", row(StringRes.nfc_verify)), "NFC");
        assertEquals("[SelectFragment, NfcFragment, NfcFragment]", screens.toString());
    }

    /** The key is found by a scan and paired the first time; the phone then remembers it. */
    @Test
    public void registerAndSignInOverBle() throws Exception {
        SecurityKeys.ble(key(null, false));
        signIn(register("alice", row(StringRes.ble_verify), "pick:0"), "BLE");
        assertEquals("[SelectFragment, BleScanFragment, BleCachedFragment]", screens.toString());
    }

    @Test
    public void pinKeyAsksForThePinAndAWrongPinOffersARetry() throws Exception {
        SecurityKey key = key("1234", false);
        SecurityKeys.usb(key);
        register("alice", row(StringRes.usb_verify), "pin:9999", "confirm", "pin:1234");
        assertTrue(screens.toString(), screens.containsAll(Arrays.asList("PinFragment", "PinErrorDialogFragment")));
        assertEquals(8, key.pinRetries);
    }

    /** A key holding two accounts of the rp, asked without an allow list: the user picks one. */
    @Test
    public void keyWithTwoAccountsAsksWhichOne() throws Exception {
        SecurityKeys.usb(key(null, false));
        register("alice", row(StringRes.usb_verify));
        JSONObject bob = register("bob", row(StringRes.usb_verify));
        JSONObject assertion = run("sign", "{\"rpId\":\"" + RP + "\",\"challenge\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16],"
                + "\"extensions\":{\"authTransports\":[\"usb\"]}}", "pick:1");
        assertEquals(bob.getJSONArray("credentialId").toString(), assertion.getJSONArray("credentialId").toString());
        assertTrue(screens.toString(), screens.contains("CredentialSelectFragment"));
    }

    /** The key refuses CTAP2 each radio's way (NFC 6D00, CTAPHID ERROR); both fall back to U2F. */
    @Test
    public void u2fOnlyKeyGoesThroughU2F() throws Exception {
        SecurityKey key = key(null, true);
        SecurityKeys.nfc(key);
        SecurityKeys.usb(key);
        JSONObject credential = register("alice", row(StringRes.nfc_verify));
        JSONArray attestation = credential.getJSONArray("attestationObject");
        byte[] bytes = new byte[attestation.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) attestation.getInt(i);
        }
        Map decoded = (Map) CborDecoder.decode(bytes).get(0);
        assertEquals(new UnicodeString("fido-u2f"), decoded.get(new UnicodeString("fmt")));
        signIn(credential, "USB");
    }
}
