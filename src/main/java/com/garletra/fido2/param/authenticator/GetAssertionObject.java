package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialType;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import app.util.ByteUtils;
import app.util.FidoLogger;

import i1.b_2;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.m_2;
import m1.q_2;
import m1.r_2;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAssertionObject {
    private static final String TAG = "GetAssertionObject";
    public PublicKeyCredentialDescriptor credential;
    public byte[] authData;
    public byte[] signature;
    public PublicKeyCredentialUserEntity user;
    public int numberOfCredentials = -1;
    public Boolean userSelected;
    public Map<String, Object> unsignedExtensionOutputs;

    /**
     * Decodes a response only when the input is exactly one top-level item of type i_2; any other
     * input returns an object with all fields at their defaults. Keys that are not r_2 or that are
     * not numbered 1 to 6 or 8 are skipped, and a value of an unexpected type throws
     * ClassCastException.
     */
    public static GetAssertionObject decode(byte[] data) throws CborException {
        GetAssertionObject obj = new GetAssertionObject();
        List<e_2> items = b_2.b(data);
        if (items.size() == 1 && items.get(0) instanceof i_2) {
            i_2 map = (i_2) items.get(0);
            for (e_2 key : map.j()) {
                if (key instanceof r_2) {
                    int index = ((r_2) key).g().intValue();
                    switch (index) {
                        case 1:
                            PublicKeyCredentialDescriptor cred = new PublicKeyCredentialDescriptor();
                            cred.decode((i_2) map.i(key));
                            obj.credential = cred;
                            break;
                        case 2:
                            obj.authData = ((c_2) map.i(key)).i();
                            break;
                        case 3:
                            obj.signature = ((c_2) map.i(key)).i();
                            break;
                        case 4:
                            PublicKeyCredentialUserEntity user = new PublicKeyCredentialUserEntity();
                            user.decode((i_2) map.i(key));
                            obj.user = user;
                            break;
                        case 5:
                            obj.numberOfCredentials = ((r_2) map.i(key)).g().intValue();
                            break;
                        case 6:
                            // Only the value m_2.h gives true, and m_2.h is what encode writes for
                            // true. Any other value gives false.
                            obj.userSelected = map.i(key) == m_2.h;
                            break;
                        case 8:
                            obj.unsignedExtensionOutputs = new HashMap<>();
                            i_2 extMap = (i_2) map.i(key);
                            for (e_2 extKey : extMap.j()) {
                                if (extKey instanceof q_2) {
                                    String extName = ((q_2) extKey).i();
                                    // Only the "dpkSig" entry is kept. It is stored under
                                    // "devicePubKey" as a base64 string, and encode reverses both
                                    // the renaming and the encoding.
                                    if ("dpkSig".equals(extName)) {
                                        byte[] dpkSig = ((c_2) extMap.i(extKey)).i();
                                        // Store as base64 string
                                        obj.unsignedExtensionOutputs.put("devicePubKey", ByteUtils.base64Encode(dpkSig));
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
        return obj;
    }

    /**
     * Keys 2 and 3 are always written. Every other key is written only when its field is set.
     */
    public byte[] encode() throws CborException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        i_2 map = new i_2();
        if (credential != null) {
            map.k(new r_2(1), credential.encode());
        }
        map.k(new r_2(2), new c_2(authData));
        map.k(new r_2(3), new c_2(signature));
        if (user != null) {
            map.k(new r_2(4), user.encode());
        }
        // Both 0 and the default -1 mean the count is absent, so neither is written.
        if (numberOfCredentials > 0) {
            map.k(new r_2(5), new r_2(numberOfCredentials));
        }
        if (userSelected != null) {
            map.k(new r_2(6), userSelected ? m_2.h : m_2.g);
        }
        // Only a "devicePubKey" entry holding a String is encoded, and all other entries are
        // dropped. An empty or non-matching map still writes an empty key 8.
        if (unsignedExtensionOutputs != null) {
            i_2 extMap = new i_2();
            for (String extName : unsignedExtensionOutputs.keySet()) {
                if ("devicePubKey".equals(extName)) {
                    Object obj = unsignedExtensionOutputs.get(extName);
                    if (obj instanceof String) {
                        byte[] dpkSig = ByteUtils.base64Decode((String) obj);
                        extMap.k(new q_2("dpkSig"), new c_2(dpkSig));
                    }
                }
            }
            map.k(new r_2(8), extMap);
        }
        new i1.c_2(baos).b(map);
        return baos.toByteArray();
    }

    /**
     * Builds the object from the JSON form of an assertion. id, authenticatorData and signature
     * are required and throw JSONException when absent.
     */
    public static GetAssertionObject fromJson(String jsonString) throws JSONException {
        GetAssertionObject obj = new GetAssertionObject();
        JSONObject json = new JSONObject(jsonString);

        // Process id
        PublicKeyCredentialDescriptor cred = new PublicKeyCredentialDescriptor();
        cred.id = ByteUtils.base64Decode(json.getString("id"));
        // The type is always PUBLIC_KEY, whatever the JSON holds.
        cred.type = PublicKeyCredentialType.PUBLIC_KEY;
        obj.credential = cred;

        // Process response
        JSONObject response = json.getJSONObject("response");
        obj.authData = ByteUtils.base64Decode(response.getString("authenticatorData"));
        obj.signature = ByteUtils.base64Decode(response.getString("signature"));

        // Process userHandle
        byte[] userHandleBytes = ByteUtils.base64Decode(response.optString("userHandle", null));
        // A missing or empty userHandle leaves both user and userSelected null, so encode writes
        // neither key 4 nor key 6.
        if (userHandleBytes != null && userHandleBytes.length > 0) {
            FidoLogger.info(TAG, "set userHandle");
            PublicKeyCredentialUserEntity user = new PublicKeyCredentialUserEntity();
            user.id = userHandleBytes;
            obj.user = user;
            obj.userSelected = true;
        }

        // Process unsigned extension outputs
        obj.unsignedExtensionOutputs = ExtensionsUtil.convertUnsignedFromJson(json);

        return obj;
    }

    @Override
    public String toString() {
        return "GetAssertionObject{" +
                "credential=" + credential +
                ", authData=" + Arrays.toString(authData) +
                ", signature=" + Arrays.toString(signature) +
                ", user=" + user +
                ", numberOfCredentials=" + numberOfCredentials +
                ", userSelected=" + userSelected +
                ", unsignedExtensionOutputs=" + unsignedExtensionOutputs +
                '}';
    }
}
