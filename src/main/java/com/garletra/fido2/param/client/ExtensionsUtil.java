/*
 * Static helpers that move WebAuthn extension inputs between JSON, plain Java maps and the form
 * sent to the authenticator, and read single extensions back out of those maps. convertFromJson
 * builds a map of scalars, Object[] arrays and device-public-key input objects. convertExtensions
 * accepts such a map, keeps only extensions the authenticator advertises or the module's own ones,
 * and encodes the device public key to bytes. convertFromMap turns a map back into JSON for
 * output. The remaining getters each look up one key and return null when it is missing or has the
 * wrong type; getTransports merges transport hints from extensions and allow-list descriptors.
 */
package com.garletra.fido2.param.client;

import android.text.TextUtils;
import android.util.ArraySet;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.authenticator.AuthenticationExtensionsDevicePublicKeyInputs;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FidoLogger;
import app.util.ByteUtils;

public final class ExtensionsUtil {
    private static final String TAG = "Extensions";

    /**
     * Extension identifiers used as map and JSON keys. uvmAssign, txAuthSimple and hybridAkAssign
     * are treated as the module's own and bypass the authenticator support check in
     * convertExtensions.
     */
    public static final String KEY_AAGUID = "aaguid";
    public static final String KEY_DEVICE_PUB_KEY = "devicePubKey";
    public static final String KEY_UVM_ASSIGN = "uvmAssign";
    public static final String KEY_ADDITIONAL = "uiAdditional";
    public static final String KEY_TRANSPORTS_REG = "regTransports";
    public static final String KEY_TRANSPORTS_AUTH = "authTransports";
    public static final String KEY_COMPAT_MODE = "oplus_accept_ks";
    public static final String KEY_SIMPLE_TRANSACTION = "txAuthSimple";
    public static final String KEY_HYBRID_AK_ASSIGN = "hybridAkAssign";

    /**
     * Accepts the scalar types that JSON parsing yields as leaf values; null and JSONObject.NULL
     * fail, so callers drop them.
     */
    private static boolean checkBasicType(Object obj) {
        return obj instanceof String ||
                obj instanceof Boolean ||
                obj instanceof Integer ||
                obj instanceof Long ||
                obj instanceof Short ||
                obj instanceof Double ||
                obj instanceof Byte ||
                obj instanceof Character;
    }

    /**
     * Stricter than checkBasicType: only Boolean, Integer, byte[] and String leaves are allowed,
     * nested to any depth inside Object[]. A Long, a Double or a null anywhere, as in {1, 2.5},
     * fails the whole value, while an empty array passes.
     */
    private static boolean checkExtensionValue(Object value) {
        if (value instanceof Object[]) {
            for (Object inner : ((Object[]) value)) {
                if (!checkExtensionValue(inner)) {
                    return false;
                }
            }
            return true;
        } else {
            return value instanceof Boolean ||
                    value instanceof Integer ||
                    value instanceof byte[] ||
                    value instanceof String;
        }
    }

    /**
     * Returns null only for a null map. An entry is kept if its key is one of the own extensions
     * or appears in the authenticator's GetInfo extension list; with no info, only the own
     * extensions pass. Example: if the info lists only devicePubKey, the input {devicePubKey,
     * uvmAssign, credProps} keeps the first two and logs a warning for credProps.
     */
    public static Map<String, Object> convertExtensions(GetInfoObject info, Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        List<String> authenticatorExtensions = null;
        if(info != null) {
            authenticatorExtensions = info.extensions;
        }

        List<String> akExtensions = Arrays.asList(KEY_UVM_ASSIGN, KEY_SIMPLE_TRANSACTION, KEY_HYBRID_AK_ASSIGN);
        Map<String, Object> result = new HashMap<>();

        Set<Map.Entry<String, Object>> entrySet = map.entrySet();
        for (Map.Entry<String, Object> item : entrySet) {
            String extension_key = item.getKey();
            Object extension_value = item.getValue();
            if(!akExtensions.contains(extension_key)) {
                // 非自有扩展，某些条件下不支持这类扩展
                if(authenticatorExtensions == null || !authenticatorExtensions.contains(extension_key)) {
                    FidoLogger.warn(TAG, "convertExtensions: hybridExtensions or akExtensions not contains," + extension_key);
                    continue;
                }
            }
            // The device public key input is re-encoded to bytes. If decoding or encoding throws
            // or yields nothing, the key is left out instead of failing the whole conversion.
            if (TextUtils.equals(KEY_DEVICE_PUB_KEY, extension_key)) {
                byte[] devicePubKeyData = null;
                try {
                    AuthenticationExtensionsDevicePublicKeyInputs inputs = AuthenticationExtensionsDevicePublicKeyInputs.decode(extension_value);
                    if (inputs != null) {
                        devicePubKeyData = inputs.encode();
                    }
                } catch (Exception e) {
                    FidoLogger.errorWithCause(TAG, "convertExtensions: devicePubKey convert error", e);
                }
                FidoLogger.info(TAG, "devicePubKeyData:" + ByteUtils.toHex(devicePubKeyData));
                if (devicePubKeyData != null) {
                    result.put(extension_key, devicePubKeyData);
                }
            }else{
                // The compat-mode key is stored whatever its value type, so it stays in the result
                // even when the check below rejects the value and only logs a warning.
                if (TextUtils.equals(KEY_COMPAT_MODE,extension_key)){
                    result.put(extension_key, extension_value);
                }
                if (checkExtensionValue(extension_value)) {
                    result.put(extension_key, extension_value);
                } else {
                    FidoLogger.warn(TAG, "convertExtensions: extension mismatch,key=" + extension_key + ",value=" + extension_value);
                }
            }
        }
        return result;
    }

    /**
     * Reads the request's "extensions" object and returns null when it is absent. Otherwise the
     * map omits each key whose value extractExtensionFromJson could not convert. JSON numbers keep
     * the boxed type the parser gave them.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertFromJson(JSONObject jsonObject) throws Exception {
        JSONObject extensions = jsonObject.optJSONObject("extensions");
        if (extensions == null) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        for (Iterator<String> it = extensions.keys(); it.hasNext(); ) {
            String extension_key = it.next();
            Object extension_value = extractExtensionFromJson(extension_key, extensions.opt(extension_key));
            if (extension_value == null) {
                String message = "extensions parse failed,key=" + extension_key;
                FidoLogger.warn(TAG, message);
                continue;
            }
            result.put(extension_key, extension_value);
        }
        return result;
    }

    /**
     * Reverse of convertFromJson for output; the map must not be null because its keys are
     * iterated directly. Values that convert to null are omitted, such as a byte array under any
     * key but devicePubKey. A devicePubKey byte array is decoded and rendered as its JSON object.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject convertFromMap(Map<String, Object> map) throws JSONException, CborException {
        JSONObject extensions = new JSONObject();
        for (String key : map.keySet()) {
            Object extension_value = extractExtensionFromMap(key, map.get(key));
            if (extension_value != null) {
                extensions.put(key, extension_value);
            }
        }
        return extensions;
    }

    /**
     * Reads "clientExtensionResults" from the response parameters and keeps only scalar values;
     * arrays and objects are logged and dropped. Returns null when that object is absent, and an
     * empty map when none of its entries qualify.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertUnsignedFromJson(JSONObject parameters) {
        JSONObject jsonObject = parameters.optJSONObject("clientExtensionResults");
        if (jsonObject == null) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String extension_key = it.next();
            Object extension_value = jsonObject.opt(extension_key);
            if (checkBasicType(extension_value)) {
                result.put(extension_key, extension_value);
            } else {
                String message = "unsigned extensions convert failed,key=" + extension_key;
                FidoLogger.warn(TAG, message);
            }
        }
        return result;
    }

    /**
     * Scalars pass through unchanged. Arrays convert element by element and keep their length, so
     * an element that cannot be converted becomes null in its slot. Objects are understood only
     * under devicePubKey, where attestation and attestationFormats build the inputs; any other
     * object or unrecognised value returns null.
     */
    private static Object extractExtensionFromJson(String key, Object value) throws Exception {
        if (checkBasicType(value)) {
            return value;
        }

        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] array_data = new Object[array.length()];
            for (int i = 0; i != array.length(); ++i) {
                array_data[i] = extractExtensionFromJson(key, array.opt(i));
            }
            return array_data;
        }

        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if ("devicePubKey".equals(key)) {
                AttestationConveyancePreference attestation = AttestationConveyancePreference
                        .fromString(object.optString("attestation"));

                String[] attestationFormats = null;
                JSONArray attestationFormatsJson = object.optJSONArray("attestationFormats");
                // Entries that are not strings leave null slots, so the array length always equals
                // the JSON array's length.
                if (attestationFormatsJson != null) {
                    attestationFormats = new String[attestationFormatsJson.length()];
                    for (int i = 0; i != attestationFormatsJson.length(); ++i) {
                        Object formats = extractExtensionFromJson(key, attestationFormatsJson.opt(i));
                        if (formats instanceof String) {
                            attestationFormats[i] = (String) formats;
                        }
                    }
                }
                return new AuthenticationExtensionsDevicePublicKeyInputs(attestation, attestationFormats);
            }
        }
        return null;
    }

    /**
     * Scalars return unchanged, and a devicePubKey byte array is decoded and returned as its JSON.
     * Object[] becomes a JSONArray, with each element converted under the same key, so elements
     * that cannot be converted still take a slot. Anything else returns null.
     */
    @SuppressWarnings("unchecked")
    private static Object extractExtensionFromMap(String key, Object value) throws JSONException, CborException {
        if (checkBasicType(value)) {
            return value;
        }

        if (value instanceof byte[]) {
            if ("devicePubKey".equals(key)) {
                AuthenticationExtensionsDevicePublicKeyInputs devicePublicKeyInputs = new AuthenticationExtensionsDevicePublicKeyInputs();
                devicePublicKeyInputs.decode((byte[]) value);
                return devicePublicKeyInputs.toJson();
            }
        }

        if (value instanceof Object[]) {
            JSONArray objectArray = new JSONArray();
            for (int i = 0; i < ((Object[]) value).length; ++i) {
                objectArray.put(extractExtensionFromMap(key, ((Object[]) value)[i]));
            }
            return objectArray;
        }

        return null;
    }

    /**
     * This getter and the similar ones below each read one key and return the value only if it has
     * the expected type, Object[] or String. A null map, a missing key or another type all give
     * null.
     */
    public static Object[] getAaguidArray(Map<String, Object> extensions) {
        if (extensions == null) {
            return null;
        }
        Object aaguid = extensions.get(KEY_AAGUID);
        if (aaguid instanceof Object[]) {
            return (Object[]) aaguid;
        }
        return null;
    }

    public static Object[] getUvmAssign(Map<String, Object> extensions) {
        if (extensions == null) {
            return null;
        }
        Object uvmAssign = extensions.get(KEY_UVM_ASSIGN);
        if (uvmAssign instanceof Object[]) {
            return (Object[]) uvmAssign;
        }
        return null;
    }

    public static String getAdditional(Map<String, Object> extensions) {
        if (extensions == null) {
            return null;
        }
        Object uiAdditional = extensions.get(KEY_ADDITIONAL);
        if (uiAdditional instanceof String) {
            return (String) uiAdditional;
        }
        return null;
    }

    /**
     * Maps transport names to enum values, skipping entries that are not strings and names that
     * decode does not recognise. Returns null for a null or empty array, but an empty list when
     * every name is skipped.
     */
    private static List<AuthenticatorTransport> getExtensionTransport(Object[] value) {
        if(value == null || value.length == 0) {
            return null;
        }
        List<AuthenticatorTransport> transports = new ArrayList<>();
        for (Object transportName : value) {
            if (transportName instanceof String) {
                AuthenticatorTransport transport = AuthenticatorTransport.decode((String) transportName);
                if (transport != null) {
                    transports.add(transport);
                }
            }
        }
        return transports;
    }

    /**
     * Collects transport hints into a set. Creation options read regTransports; request options
     * read authTransports and also the transports of every allow-list descriptor. The set drops
     * duplicates, so a transport named in both places appears once. Returns null rather than an
     * empty set when nothing was found, including for any other options type.
     */
    public static Set<AuthenticatorTransport> getTransports(RequestOptions options){
        Set<AuthenticatorTransport> ret = new ArraySet<>();
        List<AuthenticatorTransport> extensionTransports = null;
        Map<String, Object> requestExts;
        if (options instanceof PublicKeyCredentialCreationOptions) {
            requestExts = ((PublicKeyCredentialCreationOptions) options).getExtensions();
            if (requestExts != null && requestExts.containsKey(ExtensionsUtil.KEY_TRANSPORTS_REG)
                    && requestExts.get(ExtensionsUtil.KEY_TRANSPORTS_REG) instanceof Object[]) {
               extensionTransports = getExtensionTransport((Object[]) requestExts.get(ExtensionsUtil.KEY_TRANSPORTS_REG));
            }
        } else if (options instanceof PublicKeyCredentialRequestOptions) {
            PublicKeyCredentialRequestOptions popts = (PublicKeyCredentialRequestOptions) options;
            requestExts = popts.getExtensions();
            if (requestExts != null && requestExts.containsKey(ExtensionsUtil.KEY_TRANSPORTS_AUTH)
                    && requestExts.get(ExtensionsUtil.KEY_TRANSPORTS_AUTH) instanceof Object[]) {
                extensionTransports = getExtensionTransport((Object[]) requestExts.get(ExtensionsUtil.KEY_TRANSPORTS_AUTH));
            }
            List<PublicKeyCredentialDescriptor> allowList = popts.getAllowList();
            if(allowList != null) {
                for (PublicKeyCredentialDescriptor item : allowList) {
                    if(item.transports != null && item.transports.isEmpty() == false) {
                        ret.addAll(item.transports);
                    }
                }
            }
        }
        if (extensionTransports != null) {
            ret.addAll(extensionTransports);
        }
        FidoLogger.info(TAG,"getTransports:" + Arrays.toString(ret.toArray()));
        return (ret.isEmpty()? null:ret);
    }

    public static String getTransactionText(Map<String, Object> extensions) {
        if (extensions == null) {
            return null;
        }
        Object txAuthSimple = extensions.get(KEY_SIMPLE_TRANSACTION);
        if (txAuthSimple instanceof String) {
            return (String) txAuthSimple;
        }
        return null;
    }

    /**
     * Reads hybridAkAssign from a make-credential or get-assertion request. Any other request
     * type, a missing key or a value that is not a string gives null.
     */
    public static String getHybridAkAssign(Request request) {
        Map<String, Object> extensions = null;
        if (request instanceof AuthenticatorMakeCredentialRequest) {
            extensions = ((AuthenticatorMakeCredentialRequest) request).extensions;
        }else if(request instanceof AuthenticatorGetAssertionRequest){
            extensions = ((AuthenticatorGetAssertionRequest) request).extensions;
        }

        String hybridAkAssign = null;
        if(extensions != null){
            Object hybridData = extensions.get(KEY_HYBRID_AK_ASSIGN);
            if(hybridData instanceof String){
                hybridAkAssign = (String)hybridData;
            }
        }
        // 目前只判断有无，不解析格式
        FidoLogger.info(TAG,"getHybridAkAssign:" + hybridAkAssign);
        return hybridAkAssign;
    }

}
