package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import codec.CableCodec;
import codec.CborEncoder;

import java.io.ByteArrayOutputStream;
import java.util.List;

import cbor.CborObject;
import cbor.CborMap;
import cbor.CborTextString;
import cbor.CborUnsignedInt;

/**
 * Request map with one entry, key 0x04, holding Unix time in seconds as a decimal text string.
 */
public class Fido2KeySignRequest extends Request {
    // int(0x04) timestamp  Text String
    public String timestamp;

    public Fido2KeySignRequest() {
        // The default is the current time truncated to whole seconds. For example, 12345678 ms
        // gives "12345".
        timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    }

    @Override
    public void decode(byte[] data) throws CborException {
        List<CborObject> item = CableCodec.decode(data);
        if (item.size() == 1 && item.get(0) instanceof CborMap) {
            CborMap map = (CborMap) item.get(0);
            for (CborObject k : map.keys()) {
                if (k instanceof CborUnsignedInt) {
                    int key = ((CborUnsignedInt) k).getValue().intValue();
                    // decode replaces the constructor default only when key 0x04 is present.
                    // Otherwise the creation-time value stays.
                    if (key == 0x04) {
                        timestamp = ((CborTextString) map.get(k)).getValue();
                    }
                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CborMap map = new CborMap();

        CborTextString timestampValue = new CborTextString(timestamp);
        map.put(new CborUnsignedInt(0x04), timestampValue);

        new CborEncoder(out).encode(map);
        return out.toByteArray();
    }
}
