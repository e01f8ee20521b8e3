/*
 * Converts a set of policy names with numeric identifiers to and from CBOR. The Java map is keyed
 * by name, while the CBOR form is an array of maps keyed by unsigned integer with the name as
 * value, so decode and encode each swap key and value.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMSupports {
    private static final String TAG = "GMSupports";
    /**
     * Public and mutable; if it is null, encode returns null instead of bytes.
     */
    public HashMap<String, Integer> mGmSupports;

    public GMSupports(HashMap<String, Integer> mGmSupports) {
        this.mGmSupports = mGmSupports;
    }

    /**
     * Every map inside a single top-level array is read, so entries from several maps merge into
     * one Java map, and a name seen twice keeps the number read last. Non-integer keys are
     * skipped, a non-text value under an integer key throws ClassCastException, and input that is
     * not one array yields an empty map. For example, an array holding the map {1:"a"} decodes to
     * {"a"=1}.
     */
    public static GMSupports decode(byte[] bytes) throws CborException {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        int i = 0;
        String policy;
        final List<DataItem> dataItemList = CborDecoder.decode(bytes);
        if (dataItemList.size() == 1 && dataItemList.get(0) instanceof Array) {
            Array arrayBuilder = (Array) dataItemList.get(0);
            List<DataItem> list = arrayBuilder.getDataItems();
            for (i = 0; i < list.size(); i++) {
                DataItem object = list.get(i);
                if (object instanceof co.nstant.in.cbor.model.Map) {
                    co.nstant.in.cbor.model.Map policyMap = (co.nstant.in.cbor.model.Map) object;
                    for (DataItem cborKey : policyMap.getKeys()) {
                        if (cborKey instanceof UnsignedInteger) {
                            int key = ((UnsignedInteger) cborKey).getValue().intValue();
                            policy = ((UnicodeString) policyMap.get(cborKey)).getString();
                            map.put(policy, key);
                        }

                    }
                }
            }
        }
        return new GMSupports(map);
    }

    /**
     * All entries go into one map wrapped in a one-element array, which is the shape decode
     * expects, so decoding the result restores the same name-to-number pairs.
     */
    public byte[] encode() {
        if (this.mGmSupports == null) return null;
        co.nstant.in.cbor.model.Map cborMap = new co.nstant.in.cbor.model.Map();
        for (Map.Entry<String, Integer> entry : this.mGmSupports.entrySet()) {
            String key = entry.getKey();
            UnicodeString keyData = new UnicodeString(key);
            // Unboxing throws NullPointerException if a null number was stored for a name.
            int value = entry.getValue();
            DataItem valueData = new UnsignedInteger(value);
            // the number is the map key and the name its value
            cborMap.put(valueData, keyData);
        }
        Array arrayBuilder = new Array();
        arrayBuilder.add(cborMap);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        CborEncoder encoder = new CborEncoder(buffer);
        try {
            encoder.encode(arrayBuilder);
        } catch (CborException e) {
        }
        return buffer.toByteArray();
    }
}
