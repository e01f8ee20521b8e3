/*
 * Adds a raw byte id and a display name to the inherited name and icon, and converts the entity
 * from CBOR, to CBOR and to JSON. decode fills the fields of an existing instance from a CBOR map.
 * encode always emits name and displayName, using empty text when either is null, while id and
 * icon appear only when set. toJSONObject gives the id as base64 text plus displayName and name.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

public class PublicKeyCredentialUserEntity extends PublicKeyCredentialEntity {

    /**
     * Holds opaque bytes, decoded from and encoded as a CBOR byte string rather than text.
     */
    public byte[] id;
    public String displayName;

    public PublicKeyCredentialUserEntity() {
        super();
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
        // icon starts null, so encode omits it unless it is set later.
        super(name, null);
        this.displayName = displayName;
        this.id = id;
    }

    /**
     * Unknown and non-text keys are skipped. id must be a byte string and the other three must be
     * text, or a ClassCastException is thrown. A key absent from the map leaves its field as
     * before.
     */
    public void decode(Map cborMap) throws CborException {

        for (DataItem object : cborMap.getKeys()) {

            if (object instanceof UnicodeString) {
                final String key = ((UnicodeString) object).getString();

                if ("id".equals(key)) {
                    this.id = ((ByteString) cborMap.get(object)).getBytes();
                }
                if ("displayName".equals(key)) {
                    final UnicodeString cborTextString = (UnicodeString) cborMap.get(object);
                    this.displayName = cborTextString.getString();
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
            UnicodeString keyData = new UnicodeString("id");
            ByteString valueData = new ByteString(this.id);
            cborMap.put(keyData, valueData);
        }
        if (this.icon != null) {
            UnicodeString keyData = new UnicodeString("icon");
            UnicodeString valueData = new UnicodeString(this.icon);
            cborMap.put(keyData, valueData);
        }
        // name and displayName are always written, with empty text for null, so the map always
        // holds at least these two entries. For an entity with only id set, the result has three
        // entries: id, name "" and displayName "".
        if (this.name != null) {
            UnicodeString keyData = new UnicodeString("name");
            UnicodeString valueData = new UnicodeString(this.name);
            cborMap.put(keyData, valueData);
        }else{
            UnicodeString keyData = new UnicodeString("name");
            UnicodeString valueData = new UnicodeString("");
            cborMap.put(keyData, valueData );
        }
        if (this.displayName != null) {
            UnicodeString keyData = new UnicodeString("displayName");
            UnicodeString valueData = new UnicodeString(this.displayName);
            cborMap.put(keyData, valueData);
        }else{
            UnicodeString keyData = new UnicodeString("displayName");
            UnicodeString valueData = new UnicodeString("");
            cborMap.put(keyData, valueData);
        }
        return cborMap;
    }
    /**
     * icon is not included, and null fields are omitted here rather than written as empty text as
     * in encode.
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
