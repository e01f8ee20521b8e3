/*
 * Collects the results of a credential registration and turns them into a JSON credential object
 * whose byte fields are Base64 text. The constructor fixes the client data, the attestation object
 * and the credential ID. The attachment, public key, algorithm, authenticator data and transports
 * arrive later through setters and must be set before toJson if they are to appear. toJson nests
 * the attestation fields under a response object and puts the inherited devicePubKey into an
 * extension-results object stored under two keys.
 */
package com.garletra.fido2.param.client;

import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.param.model.PublicKeyCredentialType;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;
import app.util.FidoLogger;

public class AuthenticatorAttestationResponse extends AuthenticatorResponse {

    private static final String TAG = "AuthenticatorAttestationResponse";

    private final byte[] clientDataJson;
    private final byte[] attestationObject;
    private final byte[] credentialId;
    /**
     * The authenticator's attachment modality, e.g. cross-platform or platform.
     */
    private String authenticatorAttachment;
    private byte[] publicKeyDer;
    /**
     * algo keeps the int default of 0 until setAlgo is called, and toJson writes it only when
     * publicKeyDer is set.
     */
    private int algo;
    private byte[] authenticatorData;

    /**
     * Names of the transports over which the authenticator can be contacted.
     */
    private String[] transports;

    private byte[] keyHandle;

    public AuthenticatorAttestationResponse(byte[] clientDataJson,
                                            byte[] attestationObject,
                                            byte[] credentialId) {
        this.clientDataJson = clientDataJson;
        this.attestationObject = attestationObject;
        this.credentialId = credentialId;
    }

    public int getAlgo() {
        return algo;
    }

    public byte[] getAttestationObject() {
        return attestationObject;
    }

    public String getAuthenticatorAttachment() {
        return authenticatorAttachment;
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

    public byte[] getPublicKeyDer() {
        return publicKeyDer;
    }

    public String[] getTransports() {
        return transports;
    }

    public void setAlgo(int algo) {
        this.algo = algo;
    }

    public void setAuthenticatorAttachment(String authenticatorAttachment) {
        this.authenticatorAttachment = authenticatorAttachment;
    }

    public void setAuthenticatorData(byte[] authenticatorData) {
        this.authenticatorData = authenticatorData;
    }

    public void setPublicKeyDer(byte[] publicKeyDer) {
        this.publicKeyDer = publicKeyDer;
    }

    /**
     * A null or empty array is ignored and leaves any earlier names in place. Otherwise a new
     * array replaces the old one and holds each transport's getName() in the same order, so two
     * transports give a two-element array.
     */
    public void setTransports(AuthenticatorTransport[] atArr) {
        if (atArr != null && atArr.length > 0) {
            this.transports = new String[atArr.length];
            for (int i = 0; i < atArr.length; i++) {
                this.transports[i] = atArr[i].getName();
            }
        }
    }

    @Override
    public String toJson() throws JSONException {

        JSONObject obj = new JSONObject();
        String credentialIdBase64 = ByteUtils.base64Encode(credentialId);
        obj.put("id", credentialIdBase64);
        obj.put("rawId", credentialIdBase64);
        obj.put("type", PublicKeyCredentialType.PUBLIC_KEY.toString());
        // org.json's put removes the key when the value is null, so an unset attachment leaves no
        // authenticatorAttachment entry.
        obj.put("authenticatorAttachment", authenticatorAttachment);

        JSONObject authResp = new JSONObject();
        if (clientDataJson != null) {
            authResp.put("clientDataJSON", ByteUtils.base64Encode(clientDataJson));
        }
        authResp.put("attestationObject", ByteUtils.base64Encode(attestationObject));
        authResp.put("authenticatorData", ByteUtils.base64Encode(authenticatorData));
        // 可选字段
        if (publicKeyDer != null) {
            // publicKeyAlgorithm is tied to publicKey: both appear only when publicKeyDer is
            // non-null, whether or not algo was set.
            authResp.put("publicKey", ByteUtils.base64Encode(publicKeyDer));
            authResp.put("publicKeyAlgorithm", algo);
        }
        // 可选字段
        if (transports != null && transports.length > 0) {
            // Arrays.asList wraps the array without copying, and the JSONArray keeps its element
            // order.
            JSONArray transArr = new JSONArray(Arrays.asList(transports));
            authResp.put("transports", transArr);
        }
        obj.put("response", authResp);


        JSONObject clientExtensionResults = new JSONObject();
        if (devicePubKey != null && devicePubKey.length > 0) {
            clientExtensionResults.put("devicePubKey", ByteUtils.base64Encode(devicePubKey));
        }
        // Both keys share one JSONObject instance, so their serialized content is identical.
        obj.put("clientExtensionResults", clientExtensionResults);
        obj.put("extensionsOutputs", clientExtensionResults);

        String remoteJsonStr = obj.toString();
        FidoLogger.debug(TAG, "toJson: " + remoteJsonStr);

        return remoteJsonStr;
    }

}
