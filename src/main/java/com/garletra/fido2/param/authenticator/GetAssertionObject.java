/*
 * Holds one decoded authenticator assertion response and converts it to and from CBOR and JSON.
 * `decode` reads a single top-level CBOR map keyed by small unsigned integers into the public
 * fields. `encode` writes those fields back under the same keys, leaving out any field still at
 * its unset value. `fromJson` builds the same object from a JSON credential whose binary fields
 * are base64 strings. The one unsigned extension output carried through is `dpkSig` in CBOR, which
 * the Java map stores as `devicePubKey` in base64.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialType;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import app.util.ByteUtils;
import app.util.FidoLogger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAssertionObject {
    private static final String TAG = "GetAssertionObject";
    public PublicKeyCredentialDescriptor credential;
    public byte[] authData;
    public byte[] signature;
    public PublicKeyCredentialUserEntity user;
    /**
     * The default of -1 marks the count as unset; `encode` writes key 5 only when the value is
     * above zero, so both -1 and 0 are left out.
     */
    public int numberOfCredentials = -1;
    /**
     * Boxed so that null can mean absent; `encode` writes key 6 only when this is non-null.
     */
    public Boolean userSelected;
    /**
     * In `decode` and `encode`, only the `devicePubKey` entry, holding a base64 string, is turned
     * into CBOR or read from it.
     */
    public Map<String, Object> unsignedExtensionOutputs;

    /**
     * Decodes a response only when the input is exactly one top-level item of type Map; any other
     * input returns an object with all fields at their defaults. Keys that are not UnsignedInteger or that are
     * not numbered 1 to 6 or 8 are skipped, and a value of an unexpected type throws
     * ClassCastException.
     */
    public static GetAssertionObject decode(byte[] data) throws CborException {
        GetAssertionObject obj = new GetAssertionObject();
        List<DataItem> items = CborDecoder.decode(data);
        if (items.size() == 1 && items.get(0) instanceof co.nstant.in.cbor.model.Map) {
            co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map) items.get(0);
            for (DataItem key : map.getKeys()) {
                if (key instanceof UnsignedInteger) {
                    // `getValue()` returns a BigInteger and `intValue()` keeps only its low 32
                    // bits, so the switch sees the truncated number.
                    int index = ((UnsignedInteger) key).getValue().intValue();
                    switch (index) {
                        case 1:
                            PublicKeyCredentialDescriptor cred = new PublicKeyCredentialDescriptor();
                            cred.decode((co.nstant.in.cbor.model.Map) map.get(key));
                            obj.credential = cred;
                            break;
                        case 2:
                            obj.authData = ((ByteString) map.get(key)).getBytes();
                            break;
                        case 3:
                            obj.signature = ((ByteString) map.get(key)).getBytes();
                            break;
                        case 4:
                            PublicKeyCredentialUserEntity user = new PublicKeyCredentialUserEntity();
                            user.decode((co.nstant.in.cbor.model.Map) map.get(key));
                            obj.user = user;
                            break;
                        case 5:
                            obj.numberOfCredentials = ((UnsignedInteger) map.get(key)).getValue().intValue();
                            break;
                        case 6:
                            // Only the value SimpleValue.TRUE gives true, and SimpleValue.TRUE is what encode writes for
                            // true. Any other value gives false.
                            obj.userSelected = map.get(key) == SimpleValue.TRUE;
                            break;
                        case 8:
                            // A fresh map is created each time key 8 appears, and extensions other
                            // than `dpkSig` are skipped, so the result can be an empty map.
                            obj.unsignedExtensionOutputs = new HashMap<>();
                            co.nstant.in.cbor.model.Map extMap = (co.nstant.in.cbor.model.Map) map.get(key);
                            for (DataItem extKey : extMap.getKeys()) {
                                if (extKey instanceof UnicodeString) {
                                    String extName = ((UnicodeString) extKey).getString();
                                    if ("dpkSig".equals(extName)) {
                                        byte[] dpkSig = ((ByteString) extMap.get(extKey)).getBytes();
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

    public byte[] encode() throws CborException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        co.nstant.in.cbor.model.Map map = new co.nstant.in.cbor.model.Map();
        // A null credential or user leaves out key 1 or key 4, but keys 2 and 3 below are written
        // with no null check, so `authData` and `signature` should be set before encoding.
        if (credential != null) {
            map.put(new UnsignedInteger(1), credential.encode());
        }
        map.put(new UnsignedInteger(2), new ByteString(authData));
        map.put(new UnsignedInteger(3), new ByteString(signature));
        if (user != null) {
            map.put(new UnsignedInteger(4), user.encode());
        }
        if (numberOfCredentials > 0) {
            map.put(new UnsignedInteger(5), new UnsignedInteger(numberOfCredentials));
        }
        if (userSelected != null) {
            map.put(new UnsignedInteger(6), userSelected ? SimpleValue.TRUE : SimpleValue.FALSE);
        }
        if (unsignedExtensionOutputs != null) {
            co.nstant.in.cbor.model.Map extMap = new co.nstant.in.cbor.model.Map();
            // Only a `devicePubKey` entry whose value is a String is written, base64-decoded back
            // to bytes under `dpkSig`; this reverses the mapping in `decode`, and other names or
            // value types are dropped.
            for (String extName : unsignedExtensionOutputs.keySet()) {
                if ("devicePubKey".equals(extName)) {
                    Object obj = unsignedExtensionOutputs.get(extName);
                    if (obj instanceof String) {
                        byte[] dpkSig = ByteUtils.base64Decode((String) obj);
                        extMap.put(new UnicodeString("dpkSig"), new ByteString(dpkSig));
                    }
                }
            }
            // Key 8 is written whenever the Java map is non-null, so an empty map still produces
            // an empty CBOR map.
            map.put(new UnsignedInteger(8), extMap);
        }
        // The output is a single top-level map, which is the one shape `decode` accepts.
        new CborEncoder(baos).encode(map);
        return baos.toByteArray();
    }

    /**
     * Requires `id`, `response`, `response.authenticatorData` and `response.signature`, since
     * `getString` and `getJSONObject` throw JSONException when a key is missing;
     * `numberOfCredentials` keeps its -1 default.
     */
    public static GetAssertionObject fromJson(String jsonString) throws JSONException {
        GetAssertionObject obj = new GetAssertionObject();
        JSONObject json = new JSONObject(jsonString);

        // Process id
        PublicKeyCredentialDescriptor cred = new PublicKeyCredentialDescriptor();
        cred.id = ByteUtils.base64Decode(json.getString("id"));
        // The JSON type is not read, so the descriptor type is always PUBLIC_KEY.
        cred.type = PublicKeyCredentialType.PUBLIC_KEY;
        obj.credential = cred;

        // Process response
        JSONObject response = json.getJSONObject("response");
        obj.authData = ByteUtils.base64Decode(response.getString("authenticatorData"));
        obj.signature = ByteUtils.base64Decode(response.getString("signature"));

        // Process userHandle
        byte[] userHandleBytes = ByteUtils.base64Decode(response.optString("userHandle", null));
        // `user` and `userSelected` are set only for a non-empty handle; otherwise both stay null
        // and `encode` leaves out keys 4 and 6.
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
        // `Arrays.toString` prints the byte arrays as lists of signed decimal values.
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
