/*
 * Converts a get-credential request between its fields and a CBOR map; decode and encode carry
 * only rpId, as text under key 1.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AuthenticatorGetCredentialRequest extends Request {
    // rpId
    public String rpId;

    // userId
    public byte[] userId;

    // credentials
    public List<byte[]> credentials;

    /**
     * Acts only on input that is exactly one CBOR map; other keys are ignored, and a non-text
     * value under key 1 throws ClassCastException.
     */
    @Override
    public void decode(byte[] cbor) throws CborException {
        List<DataItem> dataItems = CborDecoder.decode(cbor);
        if (dataItems.size() == 1) {
            DataItem dataItem = dataItems.get(0);
            if (dataItem instanceof Map) {
                Map dataObject = (Map) dataItem;

                for (DataItem key : dataObject.getKeys()) {
                    if (key instanceof UnsignedInteger) {
                        int cborKey = ((UnsignedInteger) key).getValue().intValue();

                        if (cborKey == 0x01) {
                            // rpId: String
                            this.rpId = ((UnicodeString) dataObject.get(key)).getString();
                        }
                    }
                }
            }
        }
    }

    /**
     * Always produces a one-entry map, so rpId "rp" encodes as a map from 1 to that string.
     */
    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Map map = new Map();

        // rpId
        UnicodeString rpIdValue = new UnicodeString(this.rpId);
        map.put(new UnsignedInteger(0x01), rpIdValue);

        new CborEncoder(os).encode(map);

        return os.toByteArray();
    }
}
