/*
 * Builds and reads a small CBOR map whose only entry, key 0x04, carries a timestamp as text. The
 * constructor stamps the current epoch time in seconds, decode can replace that value from an
 * incoming map, and encode writes it back out.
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

public class Fido2KeySignRequest extends Request {
    // int(0x04) timestamp  Text String
    public String timestamp;

    public Fido2KeySignRequest() {
        // Whole seconds since the epoch as a decimal string; for example, 12345678 ms becomes
        // "12345".
        timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    }

    @Override
    public void decode(byte[] data) throws CborException {
        // Input that is not a single top-level map, or that lacks key 0x04, keeps the
        // constructor's timestamp; a non-text value at 0x04 raises ClassCastException.
        List<DataItem> item = CborDecoder.decode(data);
        if (item.size() == 1 && item.get(0) instanceof Map) {
            Map map = (Map) item.get(0);
            for (DataItem k : map.getKeys()) {
                if (k instanceof UnsignedInteger) {
                    int key = ((UnsignedInteger) k).getValue().intValue();
                    if (key == 0x04) {
                        timestamp = ((UnicodeString) map.get(k)).getString();
                    }
                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map map = new Map();

        UnicodeString timestampValue = new UnicodeString(timestamp);
        map.put(new UnsignedInteger(0x04), timestampValue);

        new CborEncoder(out).encode(map);
        return out.toByteArray();
    }
}
