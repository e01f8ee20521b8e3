/*
 * Drives the in-app authenticator byte by byte through AkProcessor.process, with one command byte
 * followed by a CBOR body, and decodes the replies with the project's response classes. One test
 * makes a credential, signs with it, checks the signature against the attested public key, lists
 * the credential and resets. After the reset the list is empty and signing fails. Other tests
 * cover getInfo fields, clientPin key agreement per protocol, and status 1 for an unknown command
 * or empty input.
 */
package com.garletra.fido2.ak;

import com.garletra.fido2.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.param.authenticator.AuthenticatorClientPinResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorData;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialResponse;
import com.garletra.fido2.transport.AkProcessor;
import com.garletra.fido2.transport.DefaultAuthenticatorInfo;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The in-app authenticator through AkProcessor.process: command byte, then the CBOR body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AkProcessorTest {
    /**
     * The rp id in every request body; the credential's rpIdHash is the SHA-256 of these bytes.
     */
    private static final String RP = "example.com";
    private AkProcessor processor;

    @Before
    public void setUp() {
        Start.host();
        processor = new AkProcessor(RuntimeEnvironment.getApplication(), new DefaultAuthenticatorInfo());
    }

    /**
     * Public and static because CtapRequestDecodeTest builds its request bytes with it.
     */
    public static byte[] cbor(DataItem item) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(item);
        return out.toByteArray();
    }

    /**
     * Arrays.copyOf pads the one-byte array with zeros up to 1 + body.length, and arraycopy then
     * fills positions 1 onward. For example, cmd 4 with an empty body gives {4}.
     */
    private byte[] run(int cmd, byte[] body) {
        byte[] in = Arrays.copyOf(new byte[]{(byte) cmd}, 1 + body.length);
        System.arraycopy(body, 0, in, 1, body.length);
        return processor.process(in);
    }

    /**
     * CTAP2 makeCredential keys: 1 clientDataHash, 2 rp, 3 user, 4 pubKeyCredParams (alg -7,
     * ES256), 6 an empty extensions map, and 7 options asking for a resident key (rk). Key 5
     * (excludeList) is absent.
     */
    public static byte[] makeCredentialBody(byte[] clientDataHash) throws Exception {
        return cbor(new Map()
                .put(new UnsignedInteger(1), new ByteString(clientDataHash))
                .put(new UnsignedInteger(2), new Map().put(new UnicodeString("id"), new UnicodeString(RP))
                        .put(new UnicodeString("name"), new UnicodeString("Example")))
                .put(new UnsignedInteger(3), new Map().put(new UnicodeString("id"), new ByteString(new byte[]{1, 2, 3}))
                        .put(new UnicodeString("name"), new UnicodeString("alice"))
                        .put(new UnicodeString("displayName"), new UnicodeString("Alice")))
                .put(new UnsignedInteger(4), new Array().add(new Map().put(new UnicodeString("type"), new UnicodeString("public-key"))
                        .put(new UnicodeString("alg"), new NegativeInteger(-7))))
                .put(new UnsignedInteger(6), new Map())
                .put(new UnsignedInteger(7), new Map().put(new UnicodeString("rk"), SimpleValue.TRUE)));
    }

    /**
     * getAssertion keys: 1 rpId, 2 clientDataHash, 3 an allowList naming only credentialId, and 4
     * empty extensions.
     */
    private byte[] getAssertionBody(byte[] clientDataHash, byte[] credentialId) throws Exception {
        return cbor(new Map()
                .put(new UnsignedInteger(1), new UnicodeString(RP))
                .put(new UnsignedInteger(2), new ByteString(clientDataHash))
                .put(new UnsignedInteger(3), new Array().add(new Map().put(new UnicodeString("type"), new UnicodeString("public-key"))
                        .put(new UnicodeString("id"), new ByteString(credentialId))))
                .put(new UnsignedInteger(4), new Map()));
    }

    /**
     * Command 96 with {1: RP}; the reply decodes into a count (num) and a list of credential ids.
     */
    private AuthenticatorGetCredentialResponse credentials() throws Exception {
        AuthenticatorGetCredentialResponse list = new AuthenticatorGetCredentialResponse();
        list.decode(run(96, cbor(new Map().put(new UnsignedInteger(1), new UnicodeString(RP)))));
        return list;
    }

    @Test
    public void registerSignListAndReset() throws Exception {
        byte[] cdh = MessageDigest.getInstance("SHA-256").digest("register".getBytes());
        byte[] body = makeCredentialBody(cdh);
        // Command 120 sent with the same body as the later command 1 answers only the status byte
        // 0.
        assertArrayEquals(new byte[]{0}, run(120, body));
        AuthenticatorMakeCredentialResponse made = new AuthenticatorMakeCredentialResponse();
        // Command 1 makes the credential; the reply is a status byte followed by the attestation
        // object.
        made.decode(run(1, body));
        assertEquals(0, made.status);
        assertEquals("android-key", made.object.fmt);
        AuthenticatorData authData = made.object.authData;
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(RP.getBytes()), authData.rpIdHash);
        // The attested public key is kept so the assertion signature below can be verified
        // independently of the authenticator.
        PublicKey key = authData.getAttData().getPublicKey().convertPubkey();
        assertNotNull(key);
        byte[] credentialId = authData.getAttData().credentialId;

        byte[] cdh2 = MessageDigest.getInstance("SHA-256").digest("sign in".getBytes());
        byte[] assertionBody = getAssertionBody(cdh2, credentialId);
        // Command 121 with the assertion body likewise answers a bare 0 before command 2 signs.
        assertArrayEquals(new byte[]{0}, run(121, assertionBody));
        AuthenticatorGetAssertionResponse assertion = new AuthenticatorGetAssertionResponse();
        assertion.decode(run(2, assertionBody));
        assertEquals(0, assertion.status);
        assertArrayEquals(credentialId, assertion.object.credential.id);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // WebAuthn assertion signatures cover authenticatorData followed by clientDataHash, so the
        // two are concatenated into one buffer before verifying.
        byte[] signed = Arrays.copyOf(assertion.object.authData, assertion.object.authData.length + cdh2.length);
        System.arraycopy(cdh2, 0, signed, assertion.object.authData.length, cdh2.length);
        verifier.update(signed);
        assertTrue(verifier.verify(assertion.object.signature));
        // The first assertion after registration raises the sign counter to 1.
        assertEquals(1, AuthenticatorData.decode(assertion.object.authData).signCount);

        AuthenticatorGetCredentialResponse list = credentials();
        assertEquals(1, list.num);
        assertArrayEquals(credentialId, list.credentials.get(0).credentialID);

        // Command 7 (reset) takes no body and answers status 0.
        assertArrayEquals(new byte[]{0}, run(7, new byte[0]));
        assertEquals(0, credentials().num);
        // The forgotten credential can no longer sign: no credential, error 0x22.
        assertArrayEquals(new byte[]{0x22}, run(2, assertionBody));
    }

    @Test
    public void getInfoReportsVersionAaguidAndOptions() throws Exception {
        byte[] reply = run(4, new byte[0]);
        assertEquals(0, reply[0]);
        // The byte after the status (index 0) starts the getInfo CBOR map.
        Map info = (Map) CborDecoder.decode(Arrays.copyOfRange(reply, 1, reply.length)).get(0);
        assertEquals("FIDO_2_0", ((UnicodeString) ((Array) info.get(new UnsignedInteger(1))).getDataItems().get(0)).getString());
        // Field 3 must equal what DefaultAuthenticatorInfo.getChallenge returns, the same info
        // object the processor was built with.
        assertArrayEquals(new DefaultAuthenticatorInfo().getChallenge(), ((ByteString) info.get(new UnsignedInteger(3))).getBytes());
        Map options = (Map) info.get(new UnsignedInteger(4));
        assertEquals(SimpleValue.TRUE, options.get(new UnicodeString("uv")));
        assertEquals(SimpleValue.TRUE, options.get(new UnicodeString("plat")));
    }

    @Test
    public void clientPinGivesKeyAgreementOnlyForProtocol2() throws Exception {
        AuthenticatorClientPinResponse pin = new AuthenticatorClientPinResponse();
        // pinUvAuthProtocol 2 with subCommand 2 (getKeyAgreement) returns the authenticator's key
        // agreement key.
        pin.decode(run(6, cbor(new Map().put(new UnsignedInteger(1), new UnsignedInteger(2))
                .put(new UnsignedInteger(2), new UnsignedInteger(2)))));
        assertEquals(0, pin.status);
        assertEquals("EC", pin.keyAgreement.convertPubkey().getAlgorithm());
        // The same request with protocol 1 and no subCommand answers the single byte 0x7F.
        assertArrayEquals(new byte[]{0x7F}, run(6, cbor(new Map().put(new UnsignedInteger(1), new UnsignedInteger(1)))));
    }

    @Test
    public void unknownCommandAndEmptyInputAnswerStatus1() {
        assertArrayEquals(new byte[]{1}, run(0x55, new byte[0]));
        // With no command byte at all, the answer is the same status 1 as an unknown command.
        assertArrayEquals(new byte[]{1}, processor.process(new byte[0]));
    }
}
