/*
 * Tests Fido2PasskeyService through its AIDL proxy, called from the uid mapped to
 * PasskeyHand.CODEBOOK_PACKAGE_NAME, on passkeys that a caller app first registers through
 * Fido2Activity via Start.runActivity. The class-wide setup runs Start.host and Start.device once.
 * Each setUp installs the caller, maps two uids to packages, sets the calling uid and binds a
 * fresh proxy. The status and export callbacks append their results to the shared results list,
 * which a step clears before calling. Each assertion reads that list right after the call returns,
 * so it expects the callback to have fired during the call.
 */
package com.garletra.fido2.passkey;

import com.garletra.fido2.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.util.JsonConverter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.braderix.aidl.IFIDOPasskey;
import org.braderix.aidl.PasskeyCallback;
import org.braderix.aidl.PasskeyExportCallback;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Fido2PasskeyService called through its binder as the codebook app, for a passkey a caller app
 * registered through Fido2Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Fido2PasskeyServiceTest {
    /**
     * Package that Start.installCaller links to example.com and that run passes as the app making
     * each Fido2Activity request.
     */
    private static final String CALLER = "com.example.app";
    /**
     * Uid mapped in setUp to the codebook package; it is the calling uid unless a test switches to
     * OTHER_UID.
     */
    private static final int CODEBOOK_UID = 10100;
    private static final int OTHER_UID = 10200;
    private IFIDOPasskey passkey;
    /**
     * Holds callback output in arrival order: an Integer code from status, or a code followed by
     * the key list from export. JUnit builds a new instance per test, so it starts empty in each
     * test.
     */
    private final List<Object> results = new ArrayList<>();

    @BeforeClass
    public static void device() throws Exception {
        // Runs once for the whole class, before any setUp, so the host and device setup is shared
        // by every test here.
        Start.host();
        Start.device();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.installCaller(CALLER, "example.com");
        // Registers each uid's package with the shadow package manager, so a lookup of the
        // packages for that uid returns the given name.
        shadowOf(app.getPackageManager()).setPackagesForUid(CODEBOOK_UID, PasskeyHand.CODEBOOK_PACKAGE_NAME);
        shadowOf(app.getPackageManager()).setPackagesForUid(OTHER_UID, "com.example.other");
        // Binder calls made after this report CODEBOOK_UID as the caller, until a test sets
        // another uid as anotherPackageIsRefused does.
        ShadowBinder.setCallingUid(CODEBOOK_UID);
        Fido2PasskeyService service = Robolectric.setupService(Fido2PasskeyService.class);
        // Wraps the IBinder from onBind in the proxy, so the tests go through the AIDL interface
        // rather than calling the service object directly.
        passkey = new IFIDOPasskey.Stub.PasskeyProxy(service.onBind(new Intent()));
    }

    /**
     * Records only the result code of delete and importKeys.
     */
    private final PasskeyCallback.Stub status = new PasskeyCallback.Stub() {
        @Override
        public void onResult(int code) {
            results.add(code);
        }
    };

    /**
     * Returns the exported key strings after asserting code 0. If the callback did not run during
     * exportKeys, results.get(0) throws IndexOutOfBoundsException rather than failing the
     * assertion.
     */
    private List<String> export() throws Exception {
        results.clear();
        passkey.exportKeys(null, new PasskeyExportCallback.Stub() {
            @Override
            public void onResult(int code, List<String> keyList) {
                results.add(code);
                results.add(keyList);
            }
        });
        assertEquals(0, results.get(0));
        return (List<String>) results.get(1);
    }

    /** The caller app's request through Fido2Activity, the user confirming; the reply's status and message. */
    private JSONObject run(String operation, String message, List<String> screens) throws Exception {
        // The single "confirm" move plays the user; screens collects the names of the fragments
        // shown.
        Intent reply = Start.runActivity(new Intent().putExtra("operation", operation).putExtra("versionCode", 211)
                .putExtra("message", message), CALLER, Collections.singletonList("confirm"), screens);
        // A null reply gives null. Otherwise the reply's message JSON gets an added "status"
        // field, which is -1 when the extra is missing.
        return reply == null ? null : new JSONObject(reply.getStringExtra("message")).put("status", reply.getIntExtra("status", -1));
    }

    /**
     * A 16-byte challenge, 0 through 15, written in the number-array JSON form, without braces so
     * it can be spliced into a request.
     */
    private static final String CHALLENGE = "\"challenge\":[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15]";

    /** A registration of a passkey for example.com whose user id is the given base64url text. */
    private JSONObject register(String userId, String residentKey) throws Exception {
        // The user id is the ASCII bytes of userId as a JSON array; "AQID", for example, becomes
        // [65,81,73,68], the same array exportedNameKeepsItsQuotes writes by hand.
        JSONObject made = run("reg", "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":{\"id\":"
                + new JSONArray(userId.getBytes(StandardCharsets.US_ASCII)) + ",\"name\":\"" + userId + "\",\"displayName\":\"x\"},"
                + CHALLENGE + ",\"pubKeyCredParams\":[{\"type\":\"PUBLIC_KEY\",\"alg\":\"ES256\"}],"
                + "\"authenticatorSelection\":{\"residentKey\":\"" + residentKey + "\"}}", new ArrayList<>());
        // Status 0 is success; the reply text is the assertion's message. A null reply would throw
        // here before the assertion.
        assertEquals(made.toString(), 0, made.getInt("status"));
        return made;
    }

    @Test
    public void exportDeleteImportThenSignsAgain() throws Exception {
        // A required resident key: the chip keeps discoverable passkeys. "carol-77" is base64url
        // text, which the client packs into 64 bytes before the chip stores it.
        JSONObject carol = register("carol-77", "REQUIRED");
        // A second passkey, so the export below must hold exactly two entries.
        register("AQID", "PREFERRED");

        List<String> exported = export();
        assertEquals(2, exported.size());
        // Each exported string deserializes through JsonConverter into PasskeyData; the first one
        // is checked for the rp id.
        assertEquals("example.com", JsonConverter.fromJson(exported.get(0), PasskeyData.class).getRpID());

        results.clear();
        for (String key : exported) {
            passkey.delete(key, status);
        }
        // One delete call per exported key, each answering 0, in call order.
        assertEquals(Arrays.asList(0, 0), results);
        assertEquals(0, export().size());
        String sign = "{\"rpId\":\"example.com\"," + CHALLENGE + "}";
        List<String> screens = new ArrayList<>();
        // A sign request with no allowList, made after every passkey was deleted.
        run("sign", sign, screens);
        // no passkey here: the other ways (a phone's QR code) are offered
        assertTrue(screens.toString(), screens.contains("QrCodeFragment"));

        results.clear();
        // One importKeys call for the whole list answers with a single code.
        passkey.importKeys(exported, status);
        assertEquals(Collections.singletonList(0), results);
        // Without an allowList the user picks carol's passkey (the chooser lists the newest first).
        Intent reply = Start.runActivity(new Intent().putExtra("operation", "sign").putExtra("versionCode", 211)
                .putExtra("message", sign), CALLER, Arrays.asList("pick:1", "confirm"), screens);
        JSONObject signed = new JSONObject(reply.getStringExtra("message"));
        assertEquals(signed.toString(), 0, reply.getIntExtra("status", -1));
        // The credential picked at row 1 is carol's, registered first, so the import restored both
        // passkeys in their original order.
        assertEquals(carol.getJSONArray("credentialId").toString(), signed.getJSONArray("credentialId").toString());
    }

    @Test
    public void exportedNameKeepsItsQuotes() throws Exception {
        // The user name in the Java literal is escaped twice, so the JSON text carries \" and the
        // name itself holds plain quote marks.
        JSONObject made = run("reg", "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":{\"id\":[65,81,73,68],"
                + "\"name\":\"Dana \\\"DJ\\\" Lee\",\"displayName\":\"x\"}," + CHALLENGE
                + ",\"pubKeyCredParams\":[{\"type\":\"PUBLIC_KEY\",\"alg\":\"ES256\"}],\"authenticatorSelection\":{\"residentKey\":\"REQUIRED\"}}",
                new ArrayList<>());
        assertEquals(made.toString(), 0, made.getInt("status"));
        // the export is JSON text, the quotes in the user name escaped
        List<String> names = new ArrayList<>();
        for (String key : export()) {
            // Each exported entry parses as a JSON object; only its "username" field is read here.
            names.add(new JSONObject(key).getString("username"));
        }
        assertTrue(names.toString(), names.contains("Dana \"DJ\" Lee"));
    }

    @Test
    public void anotherPackageIsRefused() throws Exception {
        // The next call now appears to come from com.example.other.
        ShadowBinder.setCallingUid(OTHER_UID);
        passkey.delete(null, status);
        // The refused call never invokes the callback, so results stays empty.
        assertTrue(results.isEmpty());
    }

    @Test
    public void malformedImportAnswersError() throws Exception {
        // A string that is not passkey JSON, in a one-element list.
        passkey.importKeys(Collections.singletonList("not a passkey"), status);
        // The whole import answers a single code, 0x03.
        assertEquals(Collections.singletonList(0x03), results);
    }
}
