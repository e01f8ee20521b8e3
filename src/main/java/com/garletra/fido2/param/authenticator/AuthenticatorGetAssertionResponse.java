/*
 * Holds a get-assertion reply as one status byte followed by a CBOR body, which
 * GetAssertionObject.decode turns into the object field; encode writes that layout back.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.nio.ByteBuffer;

public class AuthenticatorGetAssertionResponse extends Response {
    public GetAssertionObject object;

    public void decode(byte[] cbor) throws CborException {
        if (cbor != null) {
            int cborLen = cbor.length;

            if (cborLen > 0) {
                this.status = cbor[0];
            }

            // The body is parsed whenever one exists, whatever the status.
            if (cborLen > 1) {
                this.object = new GetAssertionObject();
                byte[] cborData = new byte[cborLen - 1];
                System.arraycopy(cbor, 1, cborData, 0, cborData.length);

                this.object = GetAssertionObject.decode(cborData);
            }

        }
    }


    @Override
    public byte[] encode() throws CborException {
        // A non-zero status or a null object yields just the status byte, with no body.
        if (this.status == 0 && this.object != null) {
            byte[] cborData = this.object.encode();
            ByteBuffer buffer = ByteBuffer.allocate(cborData.length + 1);
            buffer.put(this.status);
            buffer.put(cborData);

            return buffer.array();
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put(this.status);
            return buffer.array();
        }
    }
}
