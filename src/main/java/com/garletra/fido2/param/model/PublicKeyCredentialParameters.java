package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborException;

import codec.CborDecoder;
import codec.CborEncoder;

import java.io.ByteArrayOutputStream;
import java.util.List;

import dataitem.CborMap;
import dataitem.CborObject;
import dataitem.CborInteger;
import dataitem.CborTextString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs a credential type with a signing algorithm, in CBOR or JSON form.
 */
public class PublicKeyCredentialParameters {
    public PublicKeyCredentialType type;
    public Algorithm alg;

    public PublicKeyCredentialParameters(){

    }
    /**
     * Only exactly one top-level CBOR map is read. Other input leaves both fields unchanged.
     */
    public void decode(byte[] bytes) throws CborException {
        final List<CborObject> dataItemList = CborDecoder.decode(bytes);
        if (dataItemList.size() == 1 && dataItemList.get(0) instanceof CborMap) {
            decode((CborMap) dataItemList.get(0));
        }
    }
    public PublicKeyCredentialParameters(PublicKeyCredentialType type, Algorithm alg) {
        this.type = type;
        this.alg = alg;
    }

    /**
     * alg must be a CBOR integer and is mapped through Algorithm.decode. A type text other than
     * "public-key" leaves type unchanged. Absent keys keep their prior values.
     */
    public void decode(CborMap cborMap) throws CborException {

        for (CborObject object : cborMap.keys()) {

            if (object instanceof CborTextString) {
                final String key = ((CborTextString) object).getText();

                if ("type".equals(key)) {
                    final CborTextString cborTextString = (CborTextString) cborMap.get(object);
                    if (PublicKeyCredentialType.PUBLIC_KEY.toString().equals(cborTextString.getText())) {
                        this.type = PublicKeyCredentialType.PUBLIC_KEY;
                    }
                }
                if ("alg".equals(key)) {
                    int value = ((CborInteger) cborMap.get(object)).getValue().intValue();
                    this.alg = Algorithm.decode(value);
                }
            }

        }
    }

    /**
     * Both type and alg must be non-null here. This differs from toJSONObject, which skips null
     * fields.
     */
    public CborObject encode() throws CborException {
        CborMap cborMap = new CborMap();
        CborTextString typeKeyData = new CborTextString("type");
        CborTextString typeValueData = new CborTextString(this.type.toString());
        cborMap.put(typeKeyData, typeValueData);
        CborTextString algKeyData = new CborTextString("alg");
        CborInteger algValueData = new CborInteger(this.alg.encodeToInt());
        cborMap.put(algKeyData, algValueData);
        return cborMap;
    }

    /**
     * Serializes the map from encode to CBOR bytes. Encoder errors propagate to the caller here.
     */
    public byte[] encodeBytes() throws CborException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        CborObject PublicKeyCredentialParametersData = encode();
        CborEncoder encoder = new CborEncoder(buffer);
        encoder.encode(PublicKeyCredentialParametersData);
        return buffer.toByteArray();
    }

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
