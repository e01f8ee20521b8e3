/*
 * Holds a reply made of one status byte followed by a CBOR body whose maps each become a
 * GetCredentialObject. decode gathers those maps into the object list, and encode writes them back
 * as a single CBOR array after the status byte.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class AuthenticatorDeleteCredentialResponse extends Response {
    public List<GetCredentialObject> object;

    public void decode(byte[] cbor) throws CborException {
        if (cbor != null) {
            int cborLen = cbor.length;

            if (cborLen > 0) {
                this.status = cbor[0];
            }

            // Unlike the client PIN response, the body is parsed whatever the status, and each
            // top-level map, or map inside a top-level array, becomes one entry.
            if (cborLen > 1) {
                // A fresh list replaces any earlier one, but only when a body follows the status
                // byte; with just the status byte, the list keeps its previous value.
                this.object = new LinkedList<>();

                byte[] cborData = new byte[cborLen - 1];
                System.arraycopy(cbor, 1, cborData, 0, cborData.length);

                // The body may hold several CBOR items in sequence, and every one of them is
                // walked.
                List<DataItem> dataItems = CborDecoder.decode(cborData);

                for (DataItem item : dataItems) {
                    if (item instanceof Map) {
                        this.object.add(GetCredentialObject.decode((Map) item));
                    } else if (item instanceof Array) {
                        for (DataItem entry : ((Array) item).getDataItems()) {
                            if (entry instanceof Map) {
                                this.object.add(GetCredentialObject.decode((Map) entry));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With status 0 an array is always written, even with no objects, so the result is the two
     * bytes 0x00 and then 0x80 for the empty CBOR array. decode also accepts a bare map, but
     * encode never produces one.
     */
    @Override
    public byte[] encode() throws CborException {
        if (this.status == 0) {
            Array array = new Array();
            if (this.object != null && this.object.size() > 0) {
                for (GetCredentialObject obj : this.object) {
                    array.add(obj.encode());
                }
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            new CborEncoder(os).encode(array);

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
