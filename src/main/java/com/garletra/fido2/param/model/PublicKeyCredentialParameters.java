/*
 * Pairs a credential type with an algorithm and converts the pair from CBOR, to CBOR and to JSON.
 * decode fills an existing instance's public fields, encode builds a CBOR map item, and
 * encodeBytes serializes that item to bytes.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.UnicodeString;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicKeyCredentialParameters {
    public PublicKeyCredentialType type;
    public Algorithm alg;

    public PublicKeyCredentialParameters(){

    }
    /**
     * Returns without change unless the input is exactly one CBOR map.
     */
    public void decode(byte[] bytes) throws CborException {
        final List<DataItem> dataItemList = CborDecoder.decode(bytes);
        if (dataItemList.size() == 1 && dataItemList.get(0) instanceof Map) {
            decode((Map) dataItemList.get(0));
        }
    }
    public PublicKeyCredentialParameters(PublicKeyCredentialType type, Algorithm alg) {
        this.type = type;
        this.alg = alg;
    }

    public void decode(Map cborMap) throws CborException {

        for (DataItem object : cborMap.getKeys()) {

            if (object instanceof UnicodeString) {
                final String key = ((UnicodeString) object).getString();

                if ("type".equals(key)) {
                    final UnicodeString cborTextString = (UnicodeString) cborMap.get(object);
                    // Any type text other than "public-key" leaves type as it was.
                    if (PublicKeyCredentialType.PUBLIC_KEY.toString().equals(cborTextString.getString())) {
                        this.type = PublicKeyCredentialType.PUBLIC_KEY;
                    }
                }
                if ("alg".equals(key)) {
                    // Any CBOR number, unsigned or negative, is accepted. Its value is truncated
                    // to int before Algorithm.decode maps it.
                    int value = ((Number) cborMap.get(object)).getValue().intValue();
                    this.alg = Algorithm.decode(value);
                }
            }

        }
    }

    /**
     * Both type and alg are dereferenced without null checks, so both must be set. The integer
     * from encodeToInt is wrapped as a CBOR negative-integer item.
     */
    public DataItem encode() throws CborException {
        Map cborMap = new Map();
        UnicodeString typeKeyData = new UnicodeString("type");
        UnicodeString typeValueData = new UnicodeString(this.type.toString());
        cborMap.put(typeKeyData, typeValueData);
        UnicodeString algKeyData = new UnicodeString("alg");
        Number algValueData = new NegativeInteger(this.alg.encodeToInt());
        cborMap.put(algKeyData, algValueData);
        return cborMap;
    }

    /**
     * A CborException raised while encoding reaches the caller here.
     */
    public byte[] encodeBytes() throws CborException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataItem PublicKeyCredentialParametersData = encode();
        CborEncoder encoder = new CborEncoder(buffer);
        encoder.encode(PublicKeyCredentialParametersData);
        return buffer.toByteArray();
    }

    /**
     * Fields left null are omitted, and alg is written as its integer code.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        if (this.type != null) {
            jo.put("type", this.type.toString());
        }
        if (this.alg != null) {
            jo.put("alg", this.alg.encodeToInt());
        }
        return jo;
    }
}
