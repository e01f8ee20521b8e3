/*
 * Wraps an attestation result as a status byte followed by optional CBOR data that
 * AttestationObject parses and produces. decode keeps the status and parses the rest, and encode
 * re-emits the payload only when the status is zero.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.nio.ByteBuffer;

public class AuthenticatorMakeCredentialResponse extends Response {
    private static final String TAG = "AuthenticatorMakeCredentialResponse";
    public AttestationObject object;

    public void decode(byte[] response) throws CborException {
        if (response != null && response.length > 0) {
            int len = response.length;
            if (len > 0) {
                status = response[0];
            }

            if (len > 1) {
                object = new AttestationObject();
                byte[] data = new byte[len - 1];
                System.arraycopy(response, 1, data, 0, data.length);
                // A parse error propagates as CborException after status has already been stored;
                // the info response class catches this case instead.
                object = AttestationObject.decode(data);
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        if (status == 0) {
            // object must be non-null whenever the status is zero.
            byte[] cborData = object.encode();
            ByteBuffer buffer = ByteBuffer.allocate(cborData.length + 1);
            buffer.put(status);
            buffer.put(cborData);
            return buffer.array();
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put(status);
            return buffer.array();
        }
    }
}
