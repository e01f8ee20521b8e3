/*
 * Turns a CBOR-encoded credential list returned by an authenticator into a JSON array string. The
 * raw bytes are kept as given and decoded only when toJson runs, so malformed input surfaces there
 * as a CborException.
 */
package com.garletra.fido2.param.client;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

import com.garletra.fido2.param.authenticator.GetCredentialObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

public class AuthenticatorCredentialListResponse extends AuthenticatorResponse {

    private final byte[] credentialList;

    public AuthenticatorCredentialListResponse(byte[] credentialList) {
        this.credentialList = credentialList;
    }

    /**
     * Expects the bytes to decode to exactly one top-level CBOR array whose map entries each
     * describe one credential. Null, empty or differently shaped input yields "[]", and non-map
     * entries are skipped. Each credential becomes an object with credId, displayName and userId;
     * the ID is Base64-encoded and the other two are read as UTF-8 text.
     */
    @Override
    public String toJson() throws JSONException, CborException {
        List<GetCredentialObject> credentialObjectList = new ArrayList<>();
        if (credentialList != null && credentialList.length > 0) {
            List<DataItem> list = CborDecoder.decode(credentialList);
            if (list.size() == 1 && list.get(0) instanceof Array) {
                for (DataItem item : ((Array) list.get(0)).getDataItems()) {
                    if (item instanceof Map) {
                        GetCredentialObject credentialObject = GetCredentialObject.decode((Map) item);
                        credentialObjectList.add(credentialObject);
                    }
                }
            }
        }

        JSONArray jsonArray = new JSONArray();
        for (GetCredentialObject credentialObject : credentialObjectList) {
            // Entries the decoder returned as null are left out of the output.
            if(credentialObject != null) {
                JSONObject object = new JSONObject();
                object.put("credId", ByteUtils.base64Encode(credentialObject.credentialID));
                object.put("displayName", ByteUtils.toUtf8String(credentialObject.displayName));
                object.put("userId", ByteUtils.toUtf8String(credentialObject.userId));
                jsonArray.put(object);
            }
        }

        return jsonArray.toString();
    }
}
