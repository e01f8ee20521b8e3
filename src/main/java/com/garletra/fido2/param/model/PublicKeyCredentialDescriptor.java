package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborException;

import codec.CborDecoder;

import java.util.ArrayList;
import java.util.List;

import dataitem.CborArrayBuilder;
import dataitem.CborByteString;
import dataitem.CborMap;
import dataitem.CborObject;
import dataitem.CborTextString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

/**
 * Describes a credential by type, raw id and optional transports. It converts to and from CBOR
 * maps and to JSON.
 */
public class PublicKeyCredentialDescriptor {
    public PublicKeyCredentialType type;
    public byte[] id;
    public List<AuthenticatorTransport> transports;


    public PublicKeyCredentialDescriptor() {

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
     * Starts with an empty transport list. encode omits an empty list, but toJSONObject writes it
     * as an empty array.
     */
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
     * Sets fields only for keys that are present; absent keys keep their prior values. A type text
     * other than "public-key" leaves type as it was. Transports for which
     * AuthenticatorTransport.decode returns null are dropped. Values of the wrong CBOR kind throw
     * ClassCastException.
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
                if ("id".equals(key)) {
                    byte[] bytes = ((CborByteString) cborMap.get(object)).getBytes();
                    this.id = bytes;
                }
                if ("transports".equals(key)) {
                    final CborArrayBuilder cborArrayBuilder = (CborArrayBuilder) cborMap.get(object);

                    this.transports = new ArrayList<>();

                    for (CborObject newObject : cborArrayBuilder.getItems()) {
                        if (newObject instanceof CborTextString) {
                            final String transportString = ((CborTextString) newObject).getText();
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
     * type and id are written unconditionally, so both must be set before calling this. transports
     * is written only when non-null and non-empty.
     */
    public CborObject encode() throws CborException {
        CborMap cborMap = new CborMap();
        CborTextString typeData = new CborTextString("type");
        CborTextString typeValueData = new CborTextString(type.toString());
        cborMap.put(typeData, typeValueData);

        CborByteString idData = new CborByteString(this.id);
        CborTextString idNameData = new CborTextString("id");
        cborMap.put(idNameData, idData);

        if (transports != null && !transports.isEmpty()) {
            final CborArrayBuilder arrayBuilder = new CborArrayBuilder();

            for (AuthenticatorTransport transport : transports) {
                CborTextString transportValueData = new CborTextString(transport.getName());
                arrayBuilder.add(transportValueData);
            }

            CborTextString transportsNameData = new CborTextString("transports");
            cborMap.put(transportsNameData, arrayBuilder);
        }

        return cborMap;
    }
    /**
     * id is Base64-encoded through ByteUtils. A null transports list omits the key, while an empty
     * one writes [].
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        if (this.id != null) {
            jo.put("id", ByteUtils.base64Encode(this.id));
        }
        if (this.type != null) {
            jo.put("type", this.type.toString());
        }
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
