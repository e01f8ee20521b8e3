/*
 * Decodes CTAP2 makeCredential and getAssertion request objects from CBOR built with
 * AkProcessorTest's public helpers, and checks that each numbered field lands in the matching Java
 * field. A third test shows that cut-short CBOR makes decode throw CborException rather than
 * return a partly filled request.
 */
package com.garletra.fido2.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.ak.AkProcessorTest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.model.Algorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * CTAP2 request parameters decoded from CBOR bytes built here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CtapRequestDecodeTest {

    @Test
    public void makeCredentialRequestDecodes() throws Exception {
        AuthenticatorMakeCredentialRequest req = new AuthenticatorMakeCredentialRequest();
        // The same body AkProcessorTest sends to the authenticator, so both tests depend on one
        // encoding of the request.
        req.decode(AkProcessorTest.makeCredentialBody(new byte[]{9, 8, 7}));
        assertArrayEquals(new byte[]{9, 8, 7}, req.clientDataHash);
        assertEquals("example.com", req.rp.id);
        assertArrayEquals(new byte[]{1, 2, 3}, req.user.id);
        assertEquals("Alice", req.user.displayName);
        // The CBOR integer -7 in pubKeyCredParams decodes to Algorithm.ES256.
        assertEquals(Algorithm.ES256, req.pubKeyCredParams.get(0).alg);
        assertTrue(req.options.rk);
    }

    @Test
    public void getAssertionRequestDecodes() throws Exception {
        AuthenticatorGetAssertionRequest req = new AuthenticatorGetAssertionRequest();
        // Key 4 (extensions) is left out; key 5 holds the options, with up false and uv true, so
        // both flags are checked against non-default values.
        req.decode(AkProcessorTest.cbor(new Map()
                .put(new UnsignedInteger(1), new UnicodeString("example.com"))
                .put(new UnsignedInteger(2), new ByteString(new byte[]{5, 5}))
                .put(new UnsignedInteger(3), new Array().add(new Map().put(new UnicodeString("type"), new UnicodeString("public-key"))
                        .put(new UnicodeString("id"), new ByteString(new byte[]{4}))))
                .put(new UnsignedInteger(5), new Map().put(new UnicodeString("up"), SimpleValue.FALSE)
                        .put(new UnicodeString("uv"), SimpleValue.TRUE))));
        assertEquals("example.com", req.rpId);
        assertArrayEquals(new byte[]{5, 5}, req.clientDataHash);
        // allowList entries keep their raw id bytes; here the single entry's id is {4}.
        assertArrayEquals(new byte[]{4}, req.allowList.get(0).id);
        assertFalse(req.options.up);
        assertTrue(req.options.uv);
    }

    @Test
    public void truncatedCborIsRefused() {
        // A map header announcing one entry with nothing after it.
        assertThrows(CborException.class, () -> new AuthenticatorMakeCredentialRequest().decode(new byte[]{(byte) 0xA1}));
        // Here the map header is followed by key 1 but the value for that key is missing.
        assertThrows(CborException.class, () -> new AuthenticatorGetAssertionRequest().decode(new byte[]{(byte) 0xA1, 0x01}));
    }
}
