/*
 * Runs Fido2Activity with the intents and extras the Android credential framework uses, and reads
 * the answers back through the framework and androidx converters, so the create and get round
 * trips are checked end to end. register() builds a passkey creation request, and run() drives the
 * activity through Start with scripted confirmations. The returned registration JSON then feeds
 * the get and query tests, which check that the assertion names and verifies against the
 * registered key. Each test that needs a passkey registers its own first and does not rely on
 * another test.
 */
package com.garletra.fido2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.SigningInfo;
import android.credentials.CredentialOption;
import android.os.Bundle;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.GetCredentialRequest;
import android.util.Base64;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.provider.BeginGetCredentialRequest;
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption;
import androidx.credentials.provider.IntentHandlerConverters;

import app.credential.request.CredentialRequest;
import app.credential.request.QueryCredentialRequest;

import com.garletra.fido2.Start;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.passkey.hand.LocalClassLoader;

import fido.client.Fido2Processor;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Credential-provider requests: Fido2Activity as the credential framework starts it, the
 * request in the framework's extra that PendingIntentHandler reads, the answer read back the same way;
 * the framework's query in androidx's bundle, as QueryCredentialRequest reads it.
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
        // The caller is installed with example.com on every run, and example.com is the rp id
        // every request here uses.
        Start.installCaller(CALLER, "example.com");
        List<String> screens = new ArrayList<>();
        // a QR code shown is scanned by this program's authenticator side, whose user confirms too
        Intent reply = Start.runActivity(request, CALLER, new ArrayDeque<>(Arrays.asList("confirm", "confirm", "confirm")),
                screens, true);
        // The list of screens seen is the failure message, so a run that ends without a reply
        // shows where it stopped.
        assertNotNull(screens.toString(), reply);
        return reply;
    }

    /** Registers a passkey for CALLER at example.com through CREATE_PASSKEY; returns the registration JSON. */
    private static JSONObject register() throws Exception {
        return register(CREATE);
    }

    /** The usual passkey request: a resident key is required. */
    private static JSONObject register(String action) throws Exception {
        // alg -7 is COSE ES256, the only algorithm offered; the id and challenge fields are
        // base64url, as the WebAuthn JSON form expects.
        String json = "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},"
                + "\"user\":{\"id\":\"YWxpY2U\",\"name\":\"alice\",\"displayName\":\"alice\"},"
                + "\"challenge\":\"AAAAAAAAAAAAAAAAAAAAAA\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}],"
                + "\"authenticatorSelection\":{\"residentKey\":\"required\"}}";
        // The androidx request turns the JSON into the type and the credential data bundle that
        // the framework request carries.
        CreatePublicKeyCredentialRequest create = new CreatePublicKeyCredentialRequest(json);
        // The request goes under the framework's CREATE_CREDENTIAL_REQUEST extra, with an empty
        // SigningInfo for the caller.
        Intent request = new Intent(action).putExtra("android.service.credentials.extra.CREATE_CREDENTIAL_REQUEST",
                new CreateCredentialRequest(new CallingAppInfo(CALLER, new SigningInfo()), create.getType(),
                        create.getCredentialData()));
        Intent reply = run(request);
        // The answer comes back as the framework's response parcel; createFrom turns its type and
        // data back into the androidx response that holds the JSON.
        android.credentials.CreateCredentialResponse framework = reply.getParcelableExtra(
                "android.service.credentials.extra.CREATE_CREDENTIAL_RESPONSE", android.credentials.CreateCredentialResponse.class);
        // All the reply's extras form the failure message, so a reply that holds an exception
        // instead shows it.
        assertNotNull(String.valueOf(reply.getExtras()), framework);
        CreatePublicKeyCredentialResponse response = (CreatePublicKeyCredentialResponse)
                CreateCredentialResponse.createFrom(create.getType(), framework.getData());
        return new JSONObject(response.getRegistrationResponseJson());
    }

    @Test
    public void createPasskeyAnswersRegistration() throws Exception {
        JSONObject registration = register();
        assertEquals(registration.getString("id"), registration.getString("rawId"));
        assertNotNull(registration.getJSONObject("response").getString("attestationObject"));
    }

    /** A remote create shows the QR screen; the phone that scans it (this program's other side) registers. */
    @Test
    public void remoteCreateAnswersThePhonesRegistration() throws Exception {
        JSONObject registration = register("com.garletra.fido2.credential.action.CREATE_REMOTE_PASSKEY");
        assertEquals("cross-platform", registration.getString("authenticatorAttachment"));
    }

    @Test
    public void getPasskeyAnswersAssertionThatVerifies() throws Exception {
        JSONObject registration = register();
        // The get request carries its own challenge, which is used below to check that it reaches
        // the client data unchanged.
        GetPublicKeyCredentialOption option = new GetPublicKeyCredentialOption(
                "{\"rpId\":\"example.com\",\"challenge\":\"AQEBAQEBAQEBAQEBAQEBAQ\"}");
        Bundle entry = new Bundle();
        entry.putString("credId", registration.getString("id"));
        // the provider's entry for this passkey names it; the framework adds the request
        Intent request = new Intent("com.garletra.fido2.credential.action.GET_PASSKEY")
                .putExtra("EXTRA_KEY_CREDENTIAL_DATA", entry)
                .putExtra("android.service.credentials.extra.GET_CREDENTIAL_REQUEST", new GetCredentialRequest(
                        new CallingAppInfo(CALLER, new SigningInfo()), Collections.singletonList(new CredentialOption.Builder(
                                option.getType(), option.getRequestData(), option.getCandidateQueryData()).build())));
        // IntentHandlerConverters reads the framework response from the reply, and createFrom then
        // gives the androidx PublicKeyCredential with the assertion JSON.
        android.credentials.Credential framework = IntentHandlerConverters.getGetCredentialResponse(run(request)).getCredential();
        PublicKeyCredential credential = (PublicKeyCredential) Credential.createFrom(framework.getType(), framework.getData());
        JSONObject assertion = new JSONObject(credential.getAuthenticationResponseJson());
        assertEquals(registration.getString("id"), assertion.getString("id"));
        JSONObject response = assertion.getJSONObject("response");
        // clientDataJSON decodes to JSON whose challenge is the request's challenge string exactly
        // as it was sent.
        assertEquals("AQEBAQEBAQEBAQEBAQEBAQ",
                new JSONObject(new String(b64(response.getString("clientDataJSON")))).getString("challenge"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // The registration's publicKey is read as DER SubjectPublicKeyInfo, which
        // X509EncodedKeySpec turns into an EC key.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                b64(registration.getJSONObject("response").getString("publicKey")))));
        // This is the check a relying party makes: the signature covers authenticatorData followed
        // by the SHA-256 hash of clientDataJSON.
        verifier.update(b64(response.getString("authenticatorData")));
        verifier.update(MessageDigest.getInstance("SHA-256").digest(b64(response.getString("clientDataJSON"))));
        assertTrue(verifier.verify(b64(response.getString("signature"))));
    }

    /**
     * The framework's begin-get query, in androidx's bundle, read by QueryCredentialRequest and
     * answered by the in-app authenticator as the binder answers a silent request (the provider
     * service that does this for the framework is not in the tree).
     */
    @Test
    public void queryListsThePasskey() throws Exception {
        JSONObject registration = register();
        GetPublicKeyCredentialOption option = new GetPublicKeyCredentialOption(
                "{\"rpId\":\"example.com\",\"challenge\":\"AQEBAQEBAQEBAQEBAQEBAQ\"}");
        // asBundle lays the begin-get request out as androidx's bundle, and putExtras copies it
        // into the intent that QueryCredentialRequest reads.
        Intent intent = new Intent().putExtras(BeginGetCredentialRequest.asBundle(new BeginGetCredentialRequest(
                Collections.singletonList(new BeginGetPublicKeyCredentialOption(option.getCandidateQueryData(), "id",
                        option.getRequestJson())),
                new androidx.credentials.provider.CallingAppInfo(CALLER, new SigningInfo(), null))));
        CredentialRequest query = QueryCredentialRequest.createQueryRequest(intent);
        query.setSource(RequestSource.PROVIDER);
        Context app = RuntimeEnvironment.getApplication();
        // LocalClassLoader gives the local transport under the name fido2localclass, and
        // initRequest hands it the query's options before any processing.
        AbstractLocalTransport transport = (AbstractLocalTransport) new LocalClassLoader(app)
                .instanceClass("fido2localclass", AbstractLocalTransport.class, app);
        transport.initRequest(query.getOptions(), 0, null);
        // on a worker thread, as a binder call arrives
        Intent reply = Executors.newSingleThreadExecutor().submit(() -> query.makeSuccessResponse(
                new Fido2Processor(CALLER, RequestSource.PROVIDER, transport, null).processRequest(query.getOptions()))).get();
        // The message is also the failure text; the test passes when it mentions the registered id
        // anywhere.
        assertTrue(reply.getStringExtra("message"), reply.getStringExtra("message").contains(registration.getString("id")));
    }

    private static byte[] b64(String text) {
        // WebAuthn JSON fields are base64url, so URL_SAFE is needed to decode their '-' and '_'
        // characters.
        return Base64.decode(text, Base64.URL_SAFE);
    }

    @Test
    public void noRequestAnswersUnknownError() throws Exception {
        // A CREATE intent that carries no request extra at all.
        Intent reply = run(new Intent(CREATE));
        android.credentials.CreateCredentialException framework = reply.getParcelableExtra(
                "android.service.credentials.extra.CREATE_CREDENTIAL_EXCEPTION", android.credentials.CreateCredentialException.class);
        // The error is compared by its type string, because the framework exception is not an
        // androidx class.
        assertEquals(new CreateCredentialUnknownException().getType(), framework.getType());
    }
}
