package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import i1.b_2;
import i1.c_2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import m1.e_2;
import m1.i_2;

public class AuthenticatorDeleteCredentialResponse extends Response {
    public List<GetCredentialObject> object;

    public void decode(byte[] cbor) throws CborException {
        if (cbor != null) {
            int cborLen = cbor.length;

            if (cborLen > 0) {
                this.status = cbor[0];
            }

            // Unlike the client PIN response, the body is parsed whatever the status, and each
            // top-level item of the expected type becomes one entry.
            if (cborLen > 1) {
                this.object = new LinkedList<>();

                byte[] cborData = new byte[cborLen - 1];
                System.arraycopy(cbor, 1, cborData, 0, cborData.length);

                List<e_2> dataItems = (List<e_2>) b_2.b(cborData);

                for (e_2 item : dataItems) {
                    if (item instanceof i_2) {
                        this.object.add(GetCredentialObject.decode((i_2) item));
                    }
                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        // On status 0 the entries are wrapped in one list that is written even when empty; any
        // other status yields only the status byte.
        if (this.status == 0) {
            m1.b_2 array = new m1.b_2();
            if (this.object != null && this.object.size() > 0) {
                for (GetCredentialObject obj : this.object) {
                    array.i(obj.encode());
                }
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            c_2 object = new c_2(os);
            object.b(array);

            byte[] cborData = os.toByteArray();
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
