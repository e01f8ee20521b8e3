/*
 * Adds an RP id and a numeric gmVum setting to the inherited name and icon, and converts the
 * entity from CBOR, to CBOR and to JSON. decode fills the fields of an existing instance. encode
 * builds a CBOR map that always carries icon and name, using a fixed text when either is null, and
 * encodeBytes serializes that map. The JSON form holds only id and name.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PublicKeyCredentialRpEntity represents the name and optional domain of
 * the Relying Party above the requested operation on WebAuthn.
 */

public class PublicKeyCredentialRpEntity extends PublicKeyCredentialEntity {

    /**
     * The default of zero means encode writes no entry for this field. It is set only through
     * setGmVum, since decode does not read it.
     */
    private int gmVum;
    /**
     * id(A string, optional): a unique identifier for the Relying Party entity, which sets the RP ID.
     */
    public String id;

    public PublicKeyCredentialRpEntity(String id, String name, String icon) {
        super(name, icon);
        this.id = id;
    }

    /**
     * Leaves all fields unchanged unless the input is exactly one CBOR map.
     */
    public void decode(byte[] bytes) throws CborException {
        final List<DataItem> dataItemList = CborDecoder.decode(bytes);
        if (dataItemList.size() == 1 && dataItemList.get(0) instanceof Map) {
            decode((Map) dataItemList.get(0));
        }
    }

    public PublicKeyCredentialRpEntity() {
        super(null, null);
        this.id = null;
    }

    /**
     * Reads the text keys id, name and icon. A non-text value under one of them throws
     * ClassCastException, and other keys are skipped.
     */
    public void decode(Map cborMap) throws CborException {

        for (DataItem object : cborMap.getKeys()) {

            if (object instanceof UnicodeString) {
                final String key = ((UnicodeString) object).getString();

                if ("id".equals(key)) {
                    final UnicodeString cborTextString = (UnicodeString) cborMap.get(object);
                    this.id = cborTextString.getString();
                }
                if ("name".equals(key)) {
                    final UnicodeString cborTextString = (UnicodeString) cborMap.get(object);
                    this.name = cborTextString.getString();
                }
                if ("icon".equals(key)) {
                    final UnicodeString cborTextString = (UnicodeString) cborMap.get(object);
                    this.icon = cborTextString.getString();
                }
            }
        }
    }

    public DataItem encode() throws CborException {
        Map cborMap = new Map();
        if (this.id != null) {
            UnicodeString idKeyData = new UnicodeString("id");
            UnicodeString idValueData = new UnicodeString(this.id);
            cborMap.put(idKeyData, idValueData);
        }
        // Icon and name are always emitted: a null field is replaced by the fixed text "abc", so
        // the encoded map never lacks either key.
        if (this.icon != null) {
            UnicodeString iconKeyData = new UnicodeString("icon");
            UnicodeString iconValueData = new UnicodeString(this.icon);
            cborMap.put(iconKeyData, iconValueData);
        }else {
            UnicodeString iconKeyData = new UnicodeString("icon");
            UnicodeString iconValueData = new UnicodeString("abc");
            cborMap.put(iconKeyData, iconValueData);
        }
        if (this.name != null) {
            UnicodeString nameKeyData = new UnicodeString("name");
            UnicodeString nameValueData = new UnicodeString(this.name);
            cborMap.put(nameKeyData, nameValueData);
        }else {
            UnicodeString nameKeyData = new UnicodeString("name");
            UnicodeString nameValueData = new UnicodeString("abc");
            cborMap.put(nameKeyData, nameValueData);

        }
        // A nonzero value is written under the key "gmuvm" as an unsigned integer. decode has no
        // branch for that key, so decoding the encoded map does not restore it.
        if((this.gmVum != 0) ) {
            UnicodeString gmvumKeyData = new UnicodeString("gmuvm");
            DataItem gmvumValueData = new UnsignedInteger(this.gmVum);
            cborMap.put(gmvumKeyData, gmvumValueData);
        }
        return cborMap;
    }

    /**
     * A CborException raised while encoding propagates to the caller.
     */
    public byte[] encodeBytes() throws CborException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataItem rpEntityData = encode();
        CborEncoder encoder = new CborEncoder(buffer);
        encoder.encode(rpEntityData);
        return buffer.toByteArray();
    }

    public void setGmVum(int vum) {
        this.gmVum = vum;
    }

    /**
     * icon and gmVum never appear in the JSON, and a null id or name omits its key.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        if (this.id != null) {
            jo.put("id", this.id);
        }
        if (this.name != null) {
            jo.put("name", this.name);
        }
        return jo;
    }
}
