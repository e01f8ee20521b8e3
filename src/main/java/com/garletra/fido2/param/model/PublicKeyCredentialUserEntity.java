package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborException;

import codec.CborDecoder;

import java.util.List;

import dataitem.CborByteString;
import dataitem.CborMap;
import dataitem.CborObject;
import dataitem.CborTextString;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

/**
 * A user account with a binary id plus name and displayName for display.
 */
public class PublicKeyCredentialUserEntity extends PublicKeyCredentialEntity {

    public byte[] id;
    public String displayName;

    public PublicKeyCredentialUserEntity() {
        super();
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

    /**
     * Will create a new {@link PublicKeyCredentialUserEntity} containing the specified identifier, name and display
     * name.
     *
     * @param id          a unique identifier for the User entity to associate a given credential with.
     * @param displayName a human-palatable name for the user account, intended only for display.
     * @param name        a human-palatable identifier for a user account. It is intended only for display, i.e.,
     *                    aiding the user in determining the difference between user accounts with similar
     *                    {@link #displayName}s.
     */

    public PublicKeyCredentialUserEntity(byte[] id, String displayName, String name) {
        // icon starts null and is only set by decode.
        super(name, null);
        this.displayName = displayName;
        this.id = id;
    }

    /**
     * id must be a CBOR byte string and the other fields text strings. A wrong kind throws
     * ClassCastException. Absent keys keep their prior values.
     */
    public void decode(CborMap cborMap) throws CborException {

        for (CborObject object : cborMap.keys()) {

            if (object instanceof CborTextString) {
                final String key = ((CborTextString) object).getText();

                if ("id".equals(key)) {
                    byte[] bytes = ((CborByteString) cborMap.get(object)).getBytes();
                    this.id = bytes;
                }
                if ("displayName".equals(key)) {
                    final CborTextString cborTextString = (CborTextString) cborMap.get(object);
                    this.displayName = cborTextString.getText();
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
     * id and icon are written only when set. name and displayName are always written, as an empty
     * string when null, so the map always carries both keys.
     */
    public CborObject encode() throws CborException {
        CborMap cborMap = new CborMap();
        if (this.id != null) {
            CborTextString keyData = new CborTextString("id");
            CborByteString valueData = new CborByteString(this.id);
            cborMap.put(keyData, valueData);
        }
        if (this.icon != null) {
            CborTextString keyData = new CborTextString("icon");
            CborTextString valueData = new CborTextString(this.icon);
            cborMap.put(keyData, valueData);
        }
        if (this.name != null) {
            CborTextString keyData = new CborTextString("name");
            CborTextString valueData = new CborTextString(this.name);
            cborMap.put(keyData, valueData);
        }else{
            CborTextString keyData = new CborTextString("name");
            CborTextString valueData = new CborTextString("");
            cborMap.put(keyData, valueData );
        }
        if (this.displayName != null) {
            CborTextString keyData = new CborTextString("displayName");
            CborTextString valueData = new CborTextString(this.displayName);
            cborMap.put(keyData, valueData);
        }else{
            CborTextString keyData = new CborTextString("displayName");
            CborTextString valueData = new CborTextString("");
            cborMap.put(keyData, valueData);
        }
        return cborMap;
    }
    /**
     * id is Base64-encoded through ByteUtils. icon is not included in the JSON form.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        if (this.id != null) {
            jo.put("id", ByteUtils.base64Encode(this.id));
        }
        if (this.displayName != null) {
            jo.put("displayName", this.displayName);
        }
        if (this.name != null) {
            jo.put("name", this.name);
        }
        return jo;
    }
}
