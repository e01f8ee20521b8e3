package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import codec.CableCodec;
import codec.CborEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import cbor.CborArrayBuilder;
import cbor.CborMap;
import cbor.CborObject;
import cbor.CborTextString;
import cbor.CborUnsignedInt;

/**
 * Reply to a credential listing command: one status byte, then, when more bytes follow, a CBOR map
 * with the text keys "num" and "query".
 */
public class AuthenticatorGetCredentialResponse extends Response {

    public List<GetCredentialObject> credentials;
    public int num;

    public void decode(byte[] response) throws CborException {
        if (response != null && response.length > 0) {
            int len = response.length;
            if (len > 0) {
                status = response[0];
            }

            // credentials and num are reset only when a body follows, so a status-only reply
            // leaves earlier values in place.
            if (len > 1) {
                credentials = new LinkedList<>();
                num = 0;
                byte[] data = new byte[len - 1];
                System.arraycopy(response, 1, data, 0, data.length);
                List<CborObject> items = CableCodec.decode(data);
                // Anything other than a single top-level map is ignored, which leaves an empty
                // list and num 0.
                if (items.size() == 1 && items.get(0) instanceof CborMap) {
                    CborMap map = (CborMap) items.get(0);
                    for (CborObject key : map.keys()) {
                        if (key instanceof CborTextString) {
                            String strKey = ((CborTextString) key).getValue();
                            if ("num".equals(strKey)) {
                                num = ((CborUnsignedInt) map.get(key)).getValue().intValue();
                            } else if ("query".equals(strKey)) {
                                List<CborObject> queryItems = ((CborArrayBuilder) map.get(key)).items();
                                for (int i = 0; i < queryItems.size(); i++) {
                                    // Array entries that are not maps are skipped without error.
                                    if (queryItems.get(i) instanceof CborMap) {
                                        credentials.add(GetCredentialObject.decode((CborMap) queryItems.get(i)));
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
        // Only a zero status carries a body. Any other status encodes as that single byte.
        if (status == 0) {
            CborMap map = new CborMap();
            // "query" is left out when credentials is null, but "num" is always written.
            if (credentials != null) {
                CborArrayBuilder array = new CborArrayBuilder();
                for (GetCredentialObject credential : credentials) {
                    array.add(credential.encode());
                }
                map.put(new CborTextString("query"), array);
            }
            map.put(new CborTextString("num"), new CborUnsignedInt(num));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new CborEncoder(out).encode(map);
            byte[] encodeUTF8Str = out.toByteArray();
            ByteBuffer buffer = ByteBuffer.allocate(encodeUTF8Str.length + 1);
            buffer.put(status);
            buffer.put(encodeUTF8Str);
            return buffer.array();
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put(status);
            return buffer.array();
        }

    }
}
