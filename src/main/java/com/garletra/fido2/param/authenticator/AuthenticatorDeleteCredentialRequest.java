/*
 * Converts a delete-credential request between its fields and a CBOR map that holds rpId as text
 * under key 1 and credentials as an array of byte strings under key 2.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AuthenticatorDeleteCredentialRequest extends Request {
    public String rpId;
    public List<byte[]> credentials;

    /**
     * Acts only on input that is exactly one map; other keys are ignored, and a field whose key is
     * absent keeps its value.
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
                        DataItem cborValue = dataObject.get(key);

                        if (cborKey == 0x01) {
                            // rpId: String
                            this.rpId = ((UnicodeString) cborValue).getString();
                        }

                        // A new list is built each time this key appears, so an empty CBOR array
                        // yields an empty, non-null list; entries that are not byte strings are
                        // dropped.
                        if (cborKey == 0x02) {
                            // credentials: CredentialList
                            this.credentials = new ArrayList<>();
                            for(DataItem data: ((Array)cborValue).getDataItems()) {
                                if (data instanceof ByteString) {
                                    this.credentials.add(((ByteString) data).getBytes());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * rpId is always written, but credentials are left out when null or empty. An empty list
     * therefore does not survive a round trip, because decode on a fresh instance then leaves
     * credentials null.
     */
    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Map map = new Map();

        // rpId
        UnicodeString rpIdValue = new UnicodeString(this.rpId);
        map.put(new UnsignedInteger(0x01), rpIdValue);

        // credentials
        if (this.credentials != null && this.credentials.size() > 0) {
            Array array = new Array();
            for(byte[] credential: this.credentials) {
                array.add(new ByteString(credential));
            }
            map.put(new UnsignedInteger(0x02), array);
        }

        new CborEncoder(os).encode(map);

        return os.toByteArray();
    }
}
