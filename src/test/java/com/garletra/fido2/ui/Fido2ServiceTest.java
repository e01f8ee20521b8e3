/*
 * Drives the FIDO2 binder service under Robolectric and checks which requests it answers directly
 * and which it hands to Fido2Activity. Each test goes through call(), which builds the request
 * intent and passes it to Start.callService; the tests read a null return as no direct reply and
 * then take the started activity from the shadow application. setUp fixes the calling uid to a
 * package holding a granted security permission before every test, and callAsSystemApp replaces it
 * with this app's own uid and a signature shared with the "android" package. Replies are checked
 * by status, by the echoed versionCode and by the JSON or CBOR in their message extra.
 */
package com.garletra.fido2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.vendor.fido.FidoDaemonManager;


import app.fido.daemon.FidoCaProxy;
import app.fido2.AbstractFido2Application;
import app.util.ByteUtils;
import app.util.JsonConverter;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.UnicodeString;

import com.garletra.fido2.Start;
import com.garletra.fido2.ak.AkProcessorTest;
import com.garletra.fido2.param.authenticator.AuthenticatorData;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;
import com.garletra.fido2.param.model.PublicKeyCredentialType;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.braderix.aidl.IFIDOOperation;
import org.braderix.aidl.IFIDOResponseListener;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/**
 * The public FIDO2 binder: requests the service answers itself go through TeeTransport
 * and Fido2Processor to the in-app authenticator behind the daemon stand-in; the others start
 * Fido2Activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Fido2ServiceTest {
    /**
     * Calling uid that setUp maps to the codebook package; queryDeleteAndReset sets it again to
     * bring that caller back after switching to another.
     */
    private static final int CODEBOOK_UID = 10100;
    private Application app;

    @Before
    public void setUp() {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a single test in the same JVM, so the application context is set
        // and the FidoCaProxy instance cleared before each test.
        AbstractFido2Application.appContext = app;
        FidoCaProxy.instance = null;
        // The chip holds its TA key (written at start by the provisioning job).
        FidoDaemonManager.taKeyWritten = true;
        // The caller is the codebook app holding its security permission.
        PackageInfo codebook = new PackageInfo();
        codebook.packageName = "com.coloros.codebook";
        codebook.requestedPermissions = new String[]{"com.oppo.permission.safe.SECURITY"};
        // The flags line up by index with requestedPermissions, so the one permission is marked
        // granted in the installed package info.
        codebook.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(codebook);
        // Mapping the uid to the package and then making it the calling uid lets
        // Binder.getCallingUid inside the service resolve to this package.
        shadowOf(app.getPackageManager()).setPackagesForUid(CODEBOOK_UID, "com.coloros.codebook");
        ShadowBinder.setCallingUid(CODEBOOK_UID);
    }

    /** The caller is a system app (platform signature) sending an origin: the facet check passes locally. */
    private void callAsSystemApp() {
        Signature platform = new Signature("0102030405");
        PackageInfo android = new PackageInfo();
        android.packageName = "android";
        android.signatures = new Signature[]{platform};
        shadowOf(app.getPackageManager()).installPackage(android);
        // This app gets the very same Signature object as the "android" package, so a comparison
        // of the two packages' signatures finds them equal.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{platform};
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // The calling uid becomes this process's own uid, which is mapped just above to this app's
        // package.
        ShadowBinder.setCallingUid(Process.myUid());
    }

    private Intent call(String operation, String message) throws Exception {
        // Every request carries versionCode 211, and the direct replies are expected to echo it
        // back.
        Intent request = new Intent().putExtra("operation", operation).putExtra("versionCode", 211);
        // A null message leaves the extra out entirely, unlike an empty string, which the first
        // test uses for a message that holds no options.
        if (message != null) {
            request.putExtra("message", message);
        }
        return Start.callService(request);
    }

    private static PublicKeyCredentialCreationOptions creation(String rpId, Map<String, Object> extensions) {
        return new PublicKeyCredentialCreationOptions(new byte[32], new PublicKeyCredentialRpEntity(rpId, "Example", null),
                new PublicKeyCredentialUserEntity(new byte[]{1, 2, 3}, "alice", "alice"),
                Collections.singletonList(new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, Algorithm.ES256)),
                null, extensions, null, null, null, null, "https://example.com");
    }

    @Test
    public void platformSupportAndAnEmptyMessageGoToTheActivity() throws Exception {
        // The null return shows there is no direct reply, and the request turns into an activity
        // start that carries the caller's package name.
        assertNull(call("platform_support", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Fido2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.coloros.codebook", started.getStringExtra("caller_pkg_name"));
        // No options can be read from an empty message: the activity gets it and answers the error.
        assertNull(call("reg", ""));
        // getNextStartedActivity removes the intent it returns, so this reads the start made by
        // the second call and not the first one again.
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("reg", started.getStringExtra("operation"));
        assertTrue(started.hasExtra("messenge"));
    }

    @Test
    public void checkSupportRegistrationAnswersSuccess() throws Exception {
        callAsSystemApp();
        // The rp id com.fido2.checksupport takes the direct path. Each getIntExtra default (-1, 0)
        // differs from the expected value, so a missing extra fails the assertion.
        Intent reply = call("reg", JsonConverter.toJson(creation("com.fido2.checksupport", null)));
        assertEquals(0, reply.getIntExtra("status", -1));
        assertEquals(211, reply.getIntExtra("versionCode", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void queryDeleteAndReset() throws Exception {
        // Credentials are written straight into the authenticator before any service call, so the
        // query below has something to list.
        byte[] body = AkProcessorTest.makeCredentialBody(new byte[32]);
        for (int cmd : new int[]{0x78, 0x01}) {
            // Arrays.copyOf pads the two header bytes with zeros up to the full length, and
            // arraycopy then fills the body in from index 2; a body of n bytes gives an n + 2 byte
            // command.
            byte[] command = Arrays.copyOf(new byte[]{0x0F, (byte) cmd}, 2 + body.length);
            System.arraycopy(body, 0, command, 2, body.length);
            FidoDaemonManager.c().b(command);
        }
        Intent query = call("query", "{\"rpId\":\"example.com\"}");
        assertEquals(0, query.getIntExtra("status", -1));
        // The credentialList field holds CBOR bytes; its first decoded item is an array that must
        // hold exactly one entry after the two commands above.
        Array list = (Array) CborDecoder.decode(Start.bytes(new JSONObject(query.getStringExtra("message")), "credentialList")).get(0);
        assertEquals(1, list.getDataItems().size());
        // The entry's credential bytes are base64 encoded so the delete request can name the same
        // credential.
        String credential = ByteUtils.base64Encode(((ByteString) ((co.nstant.in.cbor.model.Map) list.getDataItems().get(0))
                .get(new UnicodeString("credential"))).getBytes());

        // A delete naming no credential is refused with the error status.
        Intent refused = call("delete", "{\"rpId\":\"example.com\"}");
        assertEquals(127, refused.getIntExtra("status", -1));
        assertEquals(2, new JSONObject(refused.getStringExtra("message")).getInt("errorCode"));

        Intent delete = call("delete", "{\"rpId\":\"example.com\",\"credentials\":[\"" + credential + "\"]}");
        assertEquals(0, delete.getIntExtra("status", -1));
        query = call("query", "{\"rpId\":\"example.com\"}");
        // Once the only credential is gone, the query's message is the empty JSON object "{}".
        assertEquals("{}", query.getStringExtra("message"));

        // only the password manager may reset
        Start.callFrom("com.example.app", null);
        // After Start.callFrom switches the caller to com.example.app, reset is refused with
        // status 9 and a stated reason.
        Intent refusedReset = call("reset", null);
        assertEquals(9, refusedReset.getIntExtra("status", -1));
        assertEquals("no permission to reset", new JSONObject(refusedReset.getStringExtra("message")).getString("errorMessage"));
        // Restoring the uid is enough, because setUp's package and permission entries for it are
        // still installed.
        ShadowBinder.setCallingUid(CODEBOOK_UID);
        assertEquals(0, call("reset", null).getIntExtra("status", -1));
    }

    @Test
    public void deviceKeyRegisterAndSignAnswerWithoutAScreen() throws Exception {
        callAsSystemApp();
        // The GMKeyID extension goes into both the creation and the request options; with it, both
        // calls are answered directly and no screen is shown.
        Map<String, Object> deviceKey = new HashMap<>(Collections.singletonMap("GMKeyID", "1"));
        Intent made = call("reg", JsonConverter.toJson(creation("example.com", deviceKey)));
        assertEquals(0, made.getIntExtra("status", -1));
        co.nstant.in.cbor.model.Map attestation = (co.nstant.in.cbor.model.Map) CborDecoder.decode(
                Start.bytes(new JSONObject(made.getStringExtra("message")), "attestationObject")).get(0);
        // The authData inside the attestation object yields the registered public key, which is
        // used to check the later signature.
        AuthenticatorData registered = AuthenticatorData.decode(((ByteString) attestation.get(new UnicodeString("authData"))).getBytes());

        byte[] challenge = new byte[32];
        // A nonzero first byte makes this challenge differ from the one used at registration.
        challenge[0] = 7;
        Intent reply = call("sign", JsonConverter.toJson(new PublicKeyCredentialRequestOptions(challenge, "example.com",
                null, deviceKey, null, null, "https://example.com")));
        assertEquals(0, reply.getIntExtra("status", -1));
        assertNull(shadowOf(app).getNextStartedActivity());
        JSONObject assertion = new JSONObject(reply.getStringExtra("message"));
        byte[] authData = Start.bytes(assertion, "authenticatorData");
        // The signature is checked as WebAuthn defines it: ECDSA with SHA-256 over
        // authenticatorData followed by the SHA-256 hash of the client data.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(registered.getAttData().getPublicKey().convertPubkey());
        verifier.update(authData);
        verifier.update(MessageDigest.getInstance("SHA-256").digest(Start.bytes(assertion, "clientDataJson")));
        assertTrue(verifier.verify(Start.bytes(assertion, "signature")));
        // Bytes 33 to 36 hold the big-endian signature counter, after the 32-byte rp id hash and
        // one flags byte; it is expected to be 1 here.
        assertEquals(1, ByteBuffer.wrap(authData, 33, 4).getInt());
    }

    /** One bound service, two callers' screen requests: the first screen's answer reaches the first caller. */
    @Test
    public void screenAnswersTheCallerThatAskedForIt() throws Exception {
        // onBind gives the service's binder, and asInterface on a local binder returns the stub
        // itself, so the calls below run in-process without parceling.
        IFIDOOperation operation = IFIDOOperation.Stub.asInterface(Robolectric.setupService(Fido2Service.class).onBind(new Intent()));
        List<Intent> first = new ArrayList<>();
        List<Intent> second = new ArrayList<>();
        // Both calls come from one thread other than the main one, as binder calls would, and join
        // waits until both have returned.
        Thread binderThread = new Thread(() -> {
            try {
                // The empty message sends the first caller's request to a screen, and
                // platform_support does the same for the second caller.
                operation.process(new Intent().putExtra("operation", "reg").putExtra("message", "").putExtra("versionCode", 211), replies(first));
                operation.process(new Intent().putExtra("operation", "platform_support").putExtra("versionCode", 211), replies(second));
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        });
        binderThread.start();
        binderThread.join();
        // The most recent start comes first: the second caller's screen stays open.
        assertEquals("platform_support", shadowOf(app).getNextStartedActivity().getStringExtra("operation"));
        // This second read gets the first caller's reg screen, which is run to its end as the
        // codebook package with empty answer and screen lists.
        Start.runActivity(shadowOf(app).getNextStartedActivity(), "com.coloros.codebook", new ArrayList<>(), new ArrayList<>());
        // Idling the main looper runs the work posted to it, so any reply reaches its listener
        // before the lists are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.size());
        // The platform_support screen is still open, so the second caller has been sent nothing.
        assertTrue(second.isEmpty());
    }

    private static IFIDOResponseListener replies(List<Intent> replies) {
        // A listener that appends each reply to the given list; as a local stub, it has onResult
        // called directly.
        return new IFIDOResponseListener.Stub() {
            @Override
            public void onResult(Intent response) {
                replies.add(response);
            }
        };
    }
}
