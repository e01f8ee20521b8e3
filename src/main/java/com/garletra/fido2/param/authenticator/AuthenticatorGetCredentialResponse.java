/*
 * Converts a credential-query result between its wire form and the public credentials list and num
 * count. The wire form is one status byte followed by an optional CBOR map. decode takes the
 * status from the first byte. When more bytes follow, decode reads them as a single map whose text
 * keys "num" and "query" fill the two fields. encode writes the same layout back, and it emits the
 * map only when the inherited status is zero.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class AuthenticatorGetCredentialResponse extends Response {

    /**
     * Replaced with a fresh list on every decode that sees a payload; a response of only a status
     * byte leaves the previous list in place.
     */
    public List<GetCredentialObject> credentials;
    public int num;

    /**
     * Null or empty input changes nothing. A value of the wrong CBOR type for "num" or "query"
     * raises ClassCastException from the cast, not CborException.
     */
    public void decode(byte[] response) throws CborException {
        if (response != null && response.length > 0) {
            int len = response.length;
            if (len > 0) {
                status = response[0];
            }

            if (len > 1) {
                credentials = new LinkedList<>();
                num = 0;
                byte[] data = new byte[len - 1];
                System.arraycopy(response, 1, data, 0, data.length);
                List<DataItem> items = CborDecoder.decode(data);
                // Any payload other than exactly one top-level map is ignored, which leaves
                // credentials empty and num zero.
                if (items.size() == 1 && items.get(0) instanceof Map) {
                    Map map = (Map) items.get(0);
                    for (DataItem key : map.getKeys()) {
                        if (key instanceof UnicodeString) {
                            String strKey = ((UnicodeString) key).getString();
                            if ("num".equals(strKey)) {
                                num = ((UnsignedInteger) map.get(key)).getValue().intValue();
                            } else if ("query".equals(strKey)) {
                                List<DataItem> queryItems = ((Array) map.get(key)).getDataItems();
                                for (int i = 0; i < queryItems.size(); i++) {
                                    // Non-map elements of the query array are skipped instead of
                                    // failing the decode.
                                    if (queryItems.get(i) instanceof Map) {
                                        credentials.add(GetCredentialObject.decode((Map) queryItems.get(i)));
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        // A nonzero status is an error reply, so only that byte is written; for example, status
        // 0x01 yields the one-byte array {0x01}.
        if (status == 0) {
            Map map = new Map();
            if (credentials != null) {
                Array array = new Array();
                for (GetCredentialObject credential : credentials) {
                    array.add(credential.encode());
                }
                map.put(new UnicodeString("query"), array);
            }
            // "num" is written even when credentials is null, so a success reply always carries at
            // least this key.
            map.put(new UnicodeString("num"), new UnsignedInteger(num));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new CborEncoder(out).encode(map);
            byte[] cborData = out.toByteArray();
            // The zero status byte is prepended to the CBOR bytes, so a 20-byte map becomes a
            // 21-byte result.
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
