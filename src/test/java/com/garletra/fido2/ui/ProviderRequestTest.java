package com.garletra.fido2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.SigningInfo;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.exceptions.CreateCredentialUnknownException;

import app.util.CryptoUtil;

import com.garletra.fido2.Start;

import fido.FidoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Credential-provider requests (J7): Fido2Activity as the credential framework starts it, the
 * request in the framework's extra that PendingIntentHandler reads, the answer read back the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderRequestTest {
    private static final String CALLER = "com.example.app";
    private static final String CREATE = "com.garletra.fido2.credential.action.CREATE_PASSKEY";

    @BeforeClass
    public static void host() throws Exception {
        Start.host();
        Start.device();
    }

    private static Intent run(Intent request) throws Exception {
        Start.installCaller(CALLER, "example.com");
        // provider requests check the rp's assetlinks.json, cached as the trusted facets are
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://example.com/.well-known/assetlinks.json";
        app.getSharedPreferences(CryptoUtil.md5Hex(url.getBytes()), 0).edit().putLong("time", Long.MAX_VALUE)
                .putStringSet("target", new HashSet<>(Arrays.asList(CALLER, FidoUtil.getSha256Fingerprint(app, CALLER))))
                .commit();
        List<String> screens = new ArrayList<>();
        Intent reply = Start.runActivity(request, CALLER, Collections.singletonList("confirm"), screens);
        assertNotNull(screens.toString(), reply);
        return reply;
    }

    @Test
    public void createPasskeyAnswersRegistration() throws Exception {
        String json = "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},"
                + "\"user\":{\"id\":\"YWxpY2U\",\"name\":\"alice\",\"displayName\":\"alice\"},"
                + "\"challenge\":\"AAAAAAAAAAAAAAAAAAAAAA\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}],"
                + "\"authenticatorSelection\":{\"residentKey\":\"preferred\"}}";
        CreatePublicKeyCredentialRequest create = new CreatePublicKeyCredentialRequest(json);
        Intent request = new Intent(CREATE).putExtra("android.service.credentials.extra.CREATE_CREDENTIAL_REQUEST",
                new CreateCredentialRequest(new CallingAppInfo(CALLER, new SigningInfo()), create.getType(),
                        create.getCredentialData()));
        Intent reply = run(request);
        android.credentials.CreateCredentialResponse framework = reply.getParcelableExtra(
                "android.service.credentials.extra.CREATE_CREDENTIAL_RESPONSE", android.credentials.CreateCredentialResponse.class);
        assertNotNull(String.valueOf(reply.getExtras()), framework);
        CreatePublicKeyCredentialResponse response = (CreatePublicKeyCredentialResponse)
                CreateCredentialResponse.createFrom(create.getType(), framework.getData());
        JSONObject registration = new JSONObject(response.getRegistrationResponseJson());
        assertEquals(registration.getString("id"), registration.getString("rawId"));
        assertNotNull(registration.getJSONObject("response").getString("attestationObject"));
    }

    @Test
    public void noRequestAnswersUnknownError() throws Exception {
        Intent reply = run(new Intent(CREATE));
        android.credentials.CreateCredentialException framework = reply.getParcelableExtra(
                "android.service.credentials.extra.CREATE_CREDENTIAL_EXCEPTION", android.credentials.CreateCredentialException.class);
        assertEquals(new CreateCredentialUnknownException().getType(), framework.getType());
    }
}
