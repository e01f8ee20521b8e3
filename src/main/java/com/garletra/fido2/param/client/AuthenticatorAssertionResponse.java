/*
 * Holds the byte fields an authenticator returns for an assertion and turns them into a JSON
 * credential object, with each byte field written as Base64 text. The constructor stores the
 * caller's arrays by reference. toJson reads them together with the inherited devicePubKey and
 * builds a top-level object with id, rawId and type, a nested response object, and one
 * extension-results object stored under two keys.
 */
package com.garletra.fido2.param.client;

import com.garletra.fido2.param.model.PublicKeyCredentialType;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;
import app.util.FidoLogger;

public class AuthenticatorAssertionResponse extends AuthenticatorResponse {

    private final byte[] clientDataJson;
    private byte[] keyHandle;

    private final byte[] authenticatorData;
    private final byte[] signature;
    private final byte[] credentialId;
    /**
     * userHandle may be null or empty, and in either case toJson leaves it out of the output.
     */
    private byte[] userHandle;

    public AuthenticatorAssertionResponse(byte[] clientDataJson,
                                          byte[] authenticatorData,
                                          byte[] signature,
                                          byte[] credentialId,
                                          byte[] userHandle) {
        this.clientDataJson = clientDataJson;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
        this.credentialId = credentialId;
        this.userHandle = userHandle;
    }

    public byte[] getAuthenticatorData() {
        return authenticatorData;
    }

    public byte[] getClientDataJson() {
        return clientDataJson;
    }

    public byte[] getCredentialId() {
        return credentialId;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getUserHandle() {
        return userHandle;
    }

    @Override
    public String toJson() throws JSONException {
                // id and rawId carry the same encoding of credentialId, so both keys always hold
                // identical text.
                JSONObject obj = new JSONObject();
                obj.put("id", ByteUtils.base64Encode(credentialId));
                obj.put("type", PublicKeyCredentialType.PUBLIC_KEY.toString());
                obj.put("rawId", ByteUtils.base64Encode(credentialId));

        JSONObject resp = new JSONObject();
        if (clientDataJson != null) {
            resp.put("clientDataJSON", ByteUtils.base64Encode(clientDataJson));
        }
        resp.put("authenticatorData", ByteUtils.base64Encode(authenticatorData));
        resp.put("signature", ByteUtils.base64Encode(signature));
        // A null or zero-length handle is skipped, so a zero-length array produces no userHandle
        // key at all.
        if (userHandle != null && userHandle.length > 0) {
            resp.put("userHandle", ByteUtils.base64Encode(userHandle));
        }
        obj.put("response", resp);

        JSONObject clientExtensionResults = new JSONObject();
        if (devicePubKey != null && devicePubKey.length > 0) {
            clientExtensionResults.put("devicePubKey", ByteUtils.base64Encode(devicePubKey));
        }
        // The same JSONObject instance goes under both keys, so they serialize to identical
        // content. That content is an empty object when devicePubKey is null or empty.
        obj.put("clientExtensionResults", clientExtensionResults);
        obj.put("extensionsOutputs", clientExtensionResults);

                FidoLogger.debug("AuthenticatorAssertionResponse", obj.toString());

        return obj.toString();
    }
}
