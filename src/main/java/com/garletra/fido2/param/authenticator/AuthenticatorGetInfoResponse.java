/*
 * Wraps authenticator info as one status byte plus an optional CBOR payload that GetInfoObject
 * parses and produces. decode keeps the status and parses any remaining bytes, while encode
 * re-emits the payload only when the status is zero.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.nio.ByteBuffer;

public class AuthenticatorGetInfoResponse extends Response {
    public GetInfoObject object;

    public AuthenticatorGetInfoResponse() {
    }

    public void decode(byte[] response) {
        if (response != null && response.length > 0) {
            int len = response.length;
            if (len > 0) {
                status = response[0];
            }

            if (len > 1) {
                object = new GetInfoObject();
                byte[] data = new byte[len - 1];
                System.arraycopy(response, 1, data, 0, data.length);
                // A malformed payload does not fail the call: the status is kept and object
                // becomes null.
                try {
                    object = GetInfoObject.decode(data);
                } catch (CborException e) {
                    object = null;
                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        if (status == 0) {
            // object must be non-null here, because a zero status always serializes its payload.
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
