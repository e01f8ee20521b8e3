/*
 * Describes one credential by type, raw id bytes and a list of transports, and converts it from
 * CBOR, to CBOR and to JSON. decode fills the public fields of an existing instance in place, so
 * it is paired with the no-argument constructor. encode returns a CBOR map item for the caller to
 * embed, and toJSONObject gives the JSON form with the id as base64 text.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

public class PublicKeyCredentialDescriptor {
    public PublicKeyCredentialType type;
    public byte[] id;
    /**
     * The two-argument constructor sets an empty list; the no-argument one leaves it null until a
     * decode sees a transports key.
     */
    public List<AuthenticatorTransport> transports;


    public PublicKeyCredentialDescriptor() {

    }
    /**
     * When the bytes are not exactly one CBOR map, the call returns without touching any field.
     */
    public void decode(byte[] bytes) throws CborException {
        final List<DataItem> dataItemList = CborDecoder.decode(bytes);
        if (dataItemList.size() == 1 && dataItemList.get(0) instanceof Map) {
            decode((Map) dataItemList.get(0));
        }
    }
    public PublicKeyCredentialDescriptor(PublicKeyCredentialType type, byte[] id) {
        this.type = type;
        this.id = id;
        this.transports = new ArrayList<>();
    }

    public PublicKeyCredentialDescriptor(PublicKeyCredentialType type, byte[] id, ArrayList<AuthenticatorTransport> transports ) {
        this.type = type;
        this.id = id;
        this.transports = transports;
    }

    /**
     * Only text keys are read. A key present with the wrong CBOR value type throws
     * ClassCastException, and a missing key leaves its field as it was.
     */
    public void decode(Map cborMap) throws CborException {
        for (DataItem object : cborMap.getKeys()) {

            if (object instanceof UnicodeString) {
                final String key = ((UnicodeString) object).getString();

                if ("type".equals(key)) {
                    final UnicodeString cborTextString = (UnicodeString) cborMap.get(object);
                    // A type text other than "public-key" leaves type unchanged, which means null
                    // on a fresh instance.
                    if (PublicKeyCredentialType.PUBLIC_KEY.toString().equals(cborTextString.getString())) {
                        this.type = PublicKeyCredentialType.PUBLIC_KEY;
                    }
                }
                if ("id".equals(key)) {
                    this.id = ((ByteString) cborMap.get(object)).getBytes();
                }
                if ("transports".equals(key)) {
                    final Array cborArrayBuilder = (Array) cborMap.get(object);

                    // A fresh list replaces any earlier transports. Non-text items, and names for
                    // which AuthenticatorTransport.decode returns null, are dropped.
                    this.transports = new ArrayList<>();

                    for (DataItem newObject : cborArrayBuilder.getDataItems()) {
                        if (newObject instanceof UnicodeString) {
                            final String transportString = ((UnicodeString) newObject).getString();
                            final AuthenticatorTransport curAuthenticatorTransport = AuthenticatorTransport.decode(transportString);
                            if (curAuthenticatorTransport != null) {
                                this.transports.add(curAuthenticatorTransport);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * type is dereferenced without a null check, so it must be set before encoding. type and id
     * are always written, while transports appear only when the list is non-empty.
     */
    public DataItem encode() throws CborException {
        Map cborMap = new Map();
        UnicodeString typeData = new UnicodeString("type");
        UnicodeString typeValueData = new UnicodeString(type.toString());
        cborMap.put(typeData, typeValueData);

        ByteString idData = new ByteString(this.id);
        UnicodeString idNameData = new UnicodeString("id");
        cborMap.put(idNameData, idData);

        if (transports != null && !transports.isEmpty()) {
            final Array arrayBuilder = new Array();

            for (AuthenticatorTransport transport : transports) {
                UnicodeString transportValueData = new UnicodeString(transport.getName());
                arrayBuilder.add(transportValueData);
            }

            UnicodeString transportsNameData = new UnicodeString("transports");
            cborMap.put(transportsNameData, arrayBuilder);
        }

        return cborMap;
    }
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        if (this.id != null) {
            jo.put("id", ByteUtils.base64Encode(this.id));
        }
        if (this.type != null) {
            jo.put("type", this.type.toString());
        }
        // Unlike encode, an empty but non-null list still yields an empty JSON array here; only a
        // null list omits the key.
        if (this.transports != null) {
            JSONArray transports = new JSONArray();

            for (AuthenticatorTransport transport : this.transports) {
                transports.put(transport.getName());
            }
            jo.put("transports", transports);
        }
        return jo;
    }
}
