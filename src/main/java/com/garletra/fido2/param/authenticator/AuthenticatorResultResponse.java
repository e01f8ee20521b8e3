/*
 * Handles replies that carry only a status byte: decode keeps the first byte and ignores any
 * remainder, and encode writes that byte back as a one-byte array.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.nio.ByteBuffer;

public class AuthenticatorResultResponse extends Response {
    private static final String TAG = "AuthenticatorPreActionResponse";

    public void decode(byte[] response) throws CborException {
        if (response != null && response.length > 0) {
            status = response[0];
        }
    }

    @Override
    public byte[] encode() throws CborException {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put(status);
        return buffer.array();
    }
}
