package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborException;

import codec.CborDecoder;
import codec.CborEncoder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dataitem.CborArrayBuilder;
import dataitem.CborMap;
import dataitem.CborObject;
import dataitem.CborTextString;
import dataitem.CborUnsignedInteger;

/**
 * Maps policy names to numeric identifiers. On the wire the number is the map key and the name is
 * its value, so the two directions swap roles.
 */
public class GMSupports {
    private static final String TAG = "GMSupports";
    public HashMap<String, Integer> mGmSupports;

    public GMSupports(HashMap<String, Integer> mGmSupports) {
        this.mGmSupports = mGmSupports;
    }

    /**
     * Expects one top-level array of maps keyed by unsigned integers. Each entry is stored
     * reversed, as name to number. Any other shape gives an empty map. If two numbers carry the
     * same name, the one read last wins.
     */
    public static GMSupports decode(byte[] bytes) throws CborException {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        int i = 0;
        String policy;
        final List<CborObject> dataItemList = CborDecoder.decode(bytes);
        if (dataItemList.size() == 1 && dataItemList.get(0) instanceof CborArrayBuilder) {
            CborArrayBuilder arrayBuilder = (CborArrayBuilder) dataItemList.get(0);
            List<CborObject> list = arrayBuilder.getItems();
            for (i = 0; i < list.size(); i++) {
                CborObject object = list.get(i);
                if (object instanceof CborMap) {
                    CborMap map1 = (CborMap) object;
                    for (CborObject object1 : map1.keys()) {
                        if (object1 instanceof CborUnsignedInteger) {
                            int key = ((CborUnsignedInteger) object1).getValue().intValue();
                            policy = ((CborTextString) map1.get(object1)).getText();
                            map.put(policy, key);
                        }

                    }
                }
            }
        }
        return new GMSupports(map);
    }

    /**
     * Puts all entries in a single map and wraps it in a one-element array, the shape decode reads
     * back. Two names with the same number collide as CBOR keys.
     */
    public byte[] encode() {
        if (this.mGmSupports == null) return null;
        CborMap cborMap = new CborMap();
        for (Map.Entry<String, Integer> entry : this.mGmSupports.entrySet()) {
            String key = entry.getKey();
            CborTextString keyData = new CborTextString(key);
            int value = entry.getValue();
            CborObject valueData = new CborUnsignedInteger(value);
            // the number is the map key and the name its value
            cborMap.put(valueData, keyData);
        }
        CborArrayBuilder arrayBuilder = new CborArrayBuilder();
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
