package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborException;

import codec.CborDecoder;
import codec.CborEncoder;

import java.io.ByteArrayOutputStream;
import java.util.List;

import dataitem.CborMap;
import dataitem.CborObject;
import dataitem.CborTextString;
import dataitem.CborUnsignedInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PublicKeyCredentialRpEntity represents the name and optional domain of
 * the Relying Party above the requested operation on WebAuthn.
 */

public class PublicKeyCredentialRpEntity extends PublicKeyCredentialEntity {

    /**
     * Zero means unset; encode writes this value only when it is non-zero.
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
     * Input that is not exactly one top-level CBOR map leaves every field unchanged.
     */
    public void decode(byte[] bytes) throws CborException {
        final List<CborObject> dataItemList = CborDecoder.decode(bytes);
        if (dataItemList.size() == 1 && dataItemList.get(0) instanceof CborMap) {
            decode((CborMap) dataItemList.get(0));
        }
    }

    public PublicKeyCredentialRpEntity() {
        super(null, null);
        this.id = null;
    }

    /**
     * Reads id, name and icon as text strings and ignores other keys. Absent keys keep their prior
     * values, and a non-text value throws ClassCastException.
     */
    public void decode(CborMap cborMap) throws CborException {

        for (CborObject object : cborMap.keys()) {

            if (object instanceof CborTextString) {
                final String key = ((CborTextString) object).getText();

                if ("id".equals(key)) {
                    final CborTextString cborTextString = (CborTextString) cborMap.get(object);
                    this.id = cborTextString.getText();
                }
                if ("name".equals(key)) {
                    final CborTextString cborTextString = (CborTextString) cborMap.get(object);
                    this.name = cborTextString.getText();
                }
                if ("icon".equals(key)) {
                    final CborTextString cborTextString = (CborTextString) cborMap.get(object);
                    this.icon = cborTextString.getText();
                }
            }
        }
    }

    /**
     * Writes id only when it is set. icon and name are always written, with "abc" substituted when
     * either is null.
     */
    public CborObject encode() throws CborException {
        CborMap cborMap = new CborMap();
        if (this.id != null) {
            CborTextString idKeyData = new CborTextString("id");
            CborTextString idValueData = new CborTextString(this.id);
            cborMap.put(idKeyData, idValueData);
        }
        if (this.icon != null) {
            CborTextString iconKeyData = new CborTextString("icon");
            CborTextString iconValueData = new CborTextString(this.icon);
            cborMap.put(iconKeyData, iconValueData);
        }else {
            CborTextString iconKeyData = new CborTextString("icon");
            CborTextString iconValueData = new CborTextString("abc");
            cborMap.put(iconKeyData, iconValueData);
        }
        if (this.name != null) {
            CborTextString nameKeyData = new CborTextString("name");
            CborTextString nameValueData = new CborTextString(this.name);
            cborMap.put(nameKeyData, nameValueData);
        }else {
            CborTextString nameKeyData = new CborTextString("name");
            CborTextString nameValueData = new CborTextString("abc");
            cborMap.put(nameKeyData, nameValueData);

        }
        // Zero counts as not set, so a method value of zero is never sent. The value goes under
        // the key "gmuvm".
        if((this.gmVum != 0) ) {
            CborTextString gmvumKeyData = new CborTextString("gmuvm");
            CborObject gmvumValueData = new CborUnsignedInteger(this.gmVum);
            cborMap.put(gmvumKeyData, gmvumValueData);
        }
        return cborMap;
    }

    /**
     * Serializes the map from encode to CBOR bytes. Encoder errors propagate to the caller.
     */
    public byte[] encodeBytes() throws CborException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        CborObject PublicKeyCredentialUserEntityData = encode();
        CborEncoder encoder = new CborEncoder(buffer);
        encoder.encode(PublicKeyCredentialUserEntityData);
        return buffer.toByteArray();
    }

    public void setGmVum(int vum) {
        this.gmVum = vum;
    }

    /**
     * The JSON form carries only id and name; icon and gmVum are left out.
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
