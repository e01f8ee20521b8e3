package com.garletra.fido2.passkey;

import com.garletra.fido2.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.vendor.fido.FidoDaemonManager;


import app.fido.daemon.FidoCaProxy;
import app.fido2.AbstractFido2Application;
import app.util.JsonConverter;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.ak.AkProcessorTest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialResponse;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.braderix.aidl.IFIDOPasskey;
import org.braderix.aidl.PasskeyCallback;
import org.braderix.aidl.PasskeyExportCallback;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/**
 * Fido2PasskeyService called through its binder as the codebook app; passkeys come from the
 * program's own authenticator behind the daemon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Fido2PasskeyServiceTest {
    private static final int CODEBOOK_UID = 10100;
    private static final int OTHER_UID = 10200;
    private IFIDOPasskey passkey;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        Start.host();
        Application app = RuntimeEnvironment.getApplication();
        AbstractFido2Application.appContext = app;
        FidoCaProxy.instance = null;
        shadowOf(app.getPackageManager()).setPackagesForUid(CODEBOOK_UID, PasskeyHand.CODEBOOK_PACKAGE_NAME);
        shadowOf(app.getPackageManager()).setPackagesForUid(OTHER_UID, "com.example.other");
        ShadowBinder.setCallingUid(CODEBOOK_UID);
        Fido2PasskeyService service = Robolectric.setupService(Fido2PasskeyService.class);
        passkey = new IFIDOPasskey.Stub.PasskeyProxy(service.onBind(new Intent()));
    }

    private final PasskeyCallback.Stub status = new PasskeyCallback.Stub() {
        @Override
        public void onResult(int code) {
            results.add(code);
        }
    };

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

    private byte[] daemon(int cmd, byte[] body) {
        byte[] command = Arrays.copyOf(new byte[]{0x0F, (byte) cmd}, 2 + body.length);
        System.arraycopy(body, 0, command, 2, body.length);
        return FidoDaemonManager.c().b(command);
    }

    /** Pre-assertion then assertion for example.com, as a sign-in runs them. */
    private byte[] signIn(byte[] clientDataHash) throws Exception {
        byte[] body = AkProcessorTest.cbor(new Map()
                .put(new UnsignedInteger(1), new UnicodeString("example.com"))
                .put(new UnsignedInteger(2), new ByteString(clientDataHash))
                .put(new UnsignedInteger(4), new Map()));
        byte[] pre = daemon(0x79, body);
        return pre[0] != 0 ? pre : daemon(0x02, body);
    }

    @Test
    public void exportDeleteImportThenSignsAgain() throws Exception {
        byte[] cdh = MessageDigest.getInstance("SHA-256").digest("register".getBytes());
        byte[] body = AkProcessorTest.makeCredentialBody(cdh);
        assertArrayEquals(new byte[]{0}, daemon(0x78, body));
        AuthenticatorMakeCredentialResponse made = new AuthenticatorMakeCredentialResponse();
        made.decode(daemon(0x01, body));
        PublicKey key = made.object.authData.getAttData().getPublicKey().convertPubkey();

        List<String> exported = export();
        assertEquals(1, exported.size());
        assertEquals("example.com", JsonConverter.fromJson(exported.get(0), PasskeyData.class).getRpID());

        results.clear();
        passkey.delete(exported.get(0), status);
        assertEquals(Collections.singletonList(0), results);
        assertArrayEquals(new byte[]{0x22}, signIn(cdh));
        assertEquals(0, export().size());

        results.clear();
        passkey.importKeys(exported, status);
        assertEquals(Collections.singletonList(0), results);
        byte[] cdh2 = MessageDigest.getInstance("SHA-256").digest("sign in".getBytes());
        AuthenticatorGetAssertionResponse assertion = new AuthenticatorGetAssertionResponse();
        assertion.decode(signIn(cdh2));
        assertEquals(0, assertion.status);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(assertion.object.authData);
        verifier.update(cdh2);
        assertTrue(verifier.verify(assertion.object.signature));
    }

    @Test
    public void anotherPackageIsRefused() throws Exception {
        ShadowBinder.setCallingUid(OTHER_UID);
        passkey.delete(null, status);
        assertTrue(results.isEmpty());
    }

    @Test
    public void malformedImportAnswersError() throws Exception {
        passkey.importKeys(Collections.singletonList("not a passkey"), status);
        assertEquals(Collections.singletonList(0x06), results);
    }
}
