/*
 * Builds create-credential requests from three kinds of input and turns authenticator results back
 * into intents. createFromIntent reads the credential provider request out of the intent and hands
 * its JSON to parseCreationOptions. It then records the caller's package name and signing
 * certificates. fromRegistrationJson and fromAccountJson deserialize options directly and check
 * the user id. Validation failures are recorded with setException instead of thrown. The response
 * methods branch on source: PUBLIC uses the base intents, PROVIDER wraps results for the
 * credential provider API, and any other source gets null.
 */
package app.credential.request;

import android.content.Intent;
import android.text.TextUtils;

import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.provider.PendingIntentHandler;

import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.JsonConverter;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.param.client.AccountCredentialCreationOptions;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;
import com.garletra.fido2.param.model.PublicKeyCredentialType;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.fido2.param.model.ResidentKeyRequirement;
import com.garletra.fido2.param.model.UserVerificationRequirement;

import fido.client.ClientDataProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import androidx.credentials.provider.ProviderCreateCredentialRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreateRequest extends CredentialRequest {
    public CreateRequest(Intent intent) {
        super(intent);
    }

    /** Builds a request from a credential provider create intent. */
    public static CredentialRequest createFromIntent(Intent intent) {
        CredentialRequest credentialRequest = new CreateRequest(intent);
        // This returns null when the intent carries no provider create request. That case, and a
        // calling request that is not a public-key request, both return early with PARAM_ERR and
        // leave the options unset.
        ProviderCreateCredentialRequest providerRequest = PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent);
        if (providerRequest == null) {
            credentialRequest.setException(new Fido2Exception(ClientStatus.PARAM_ERR, "ProviderCreateCredentialRequest not fond in RequestIntent"));
            return credentialRequest;
        }
        if (!(providerRequest.getCallingRequest() instanceof CreatePublicKeyCredentialRequest)) {
            credentialRequest.setException(new Fido2Exception(ClientStatus.PARAM_ERR, "not CreatePublicKeyCredentialRequest in ProviderCreateCredentialRequest"));
            return credentialRequest;
        }
        try {
            // The attachment is chosen from the intent action, not from the JSON. Only the
            // passkey-creation action makes isPasskey true, and parseCreationOptions turns that
            // into PLATFORM.
            boolean isPasskey = "com.garletra.fido2.credential.action.CREATE_PASSKEY".equals(intent.getAction());
            CreatePublicKeyCredentialRequest createPublicKeyRequest = (CreatePublicKeyCredentialRequest) providerRequest.getCallingRequest();
            String requestJson = createPublicKeyRequest.getRequestJson();
            FidoLogger.info("CreateCredentialReq", "message:" + requestJson);
            PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions = parseCreationOptions(requestJson, isPasskey);
            // The origin and client data hash are copied into the options only when the calling
            // app info reports a non-empty origin. Otherwise both stay unset.
            if (!TextUtils.isEmpty(providerRequest.getCallingAppInfo().getOrigin())) {
                publicKeyCredentialCreationOptions.setOrigin(providerRequest.getCallingAppInfo().getOrigin());
                publicKeyCredentialCreationOptions.setClientDataHash(createPublicKeyRequest.getClientDataHash());
            }
            credentialRequest.setOptions(publicKeyCredentialCreationOptions);
        } catch (Exception e) {
            FidoLogger.errorWithCause("CreateCredentialReq", "Create RequestOptions error: ", e);
            credentialRequest.setException(new Fido2Exception(ClientStatus.PARAM_ERR, "Create RequestOptions error: " + e));
            return credentialRequest;
        }
        // This origin is the caller's package name and is the request's own, separate from the
        // origin placed in the options above.
        credentialRequest.setOrigin(providerRequest.getCallingAppInfo().getPackageName());
        // The signatures come from the caller's current APK signing certificates in its
        // SigningInfo.
        credentialRequest.setSignatures(providerRequest.getCallingAppInfo().getSigningInfo().getApkContentsSigners());
        return credentialRequest;
    }

    /**
     * Deserializes creation options straight from JSON and checks the user id. Unlike
     * createFromIntent, the options are set even when validation fails, so the request can carry
     * both options and an exception.
     */
    public static CredentialRequest fromRegistrationJson(Intent intent, String json) {
        CredentialRequest credentialRequest = new CreateRequest(intent);
        PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions = JsonConverter.fromJson(json, PublicKeyCredentialCreationOptions.class);
        try {
            if (publicKeyCredentialCreationOptions.getUser() == null || ByteUtils.isEmpty(publicKeyCredentialCreationOptions.getUser().id)) {
                throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "operation parameter userid is empty!");
            }
            // The id is base64-decoded only when ClientDataProcessor reports the link format.
            // Otherwise the bytes from the JSON are used as they are.
            if (ClientDataProcessor.isUsingLinkFormat(publicKeyCredentialCreationOptions)) {
                publicKeyCredentialCreationOptions.getUser().id = ByteUtils.base64DecodeBytes(publicKeyCredentialCreationOptions.getUser().id);
            }
            // After any decoding the id must be 1 to 64 bytes; for example, a 65-byte id throws
            // here.
            if (ByteUtils.isEmpty(publicKeyCredentialCreationOptions.getUser().id) || publicKeyCredentialCreationOptions.getUser().id.length > 64) {
                throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "length of operation parameter userid is not supported!");
            }
        } catch (Exception e) {
            // Every caught failure is rewrapped as NOT_SUPPORTED_ERR, keeping only its message,
            // whatever status it had before.
            credentialRequest.setException(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, e.getMessage()));
        }
        credentialRequest.setOptions(publicKeyCredentialCreationOptions);
        return credentialRequest;
    }

    /**
     * Works like fromRegistrationJson but for account options. Resident-key data is removed first,
     * and the user id is always base64-decoded before the 1 to 64 byte check.
     */
    public static CredentialRequest fromAccountJson(Intent intent, String json) {
        CredentialRequest credentialRequest = new CreateRequest(intent);
        AccountCredentialCreationOptions accountCredentialCreationOptions = JsonConverter.fromJson(json, AccountCredentialCreationOptions.class);
        accountCredentialCreationOptions.removeResidentKey();
        try {
            if (accountCredentialCreationOptions.getUser() == null || ByteUtils.isEmpty(accountCredentialCreationOptions.getUser().id)) {
                throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "operation parameter userid is empty!");
            }
            accountCredentialCreationOptions.getUser().id = ByteUtils.base64DecodeBytes(accountCredentialCreationOptions.getUser().id);
            if (ByteUtils.isEmpty(accountCredentialCreationOptions.getUser().id) || accountCredentialCreationOptions.getUser().id.length > 64) {
                throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "length of operation parameter userid is not supported!");
            }
        } catch (Exception e) {
            credentialRequest.setException(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, e.getMessage()));
        }
        credentialRequest.setOptions(accountCredentialCreationOptions);
        return credentialRequest;
    }

    /**
     * Parses create JSON into options, and isPasskey selects PLATFORM attachment. Throws on malformed
     * JSON, on a missing rp or user object, or on a decoded user id outside 1 to 64 bytes.
     */
    public static PublicKeyCredentialCreationOptions parseCreationOptions(String requestJson, boolean isPasskey) throws Exception {
        PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions = new PublicKeyCredentialCreationOptions();
        JSONObject request = new JSONObject(requestJson);
        // optString returns an empty string for a missing key, so an absent challenge leaves the
        // challenge unset rather than failing.
        String challenge = request.optString("challenge");
        if (!TextUtils.isEmpty(challenge)) {
            publicKeyCredentialCreationOptions.setChallenge(ByteUtils.base64Decode(challenge));
        }
        JSONObject extensionsJson = request.optJSONObject("extensions");
        if (extensionsJson != null) {
            // Extensions that parseExtensionValue cannot parse (a null result) are logged and left
            // out. The others are stored under their JSON keys.
            HashMap extensions = new HashMap();
            Iterator<String> keys = extensionsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = Fido2IntentHandler.parseExtensionValue(key, extensionsJson.opt(key));
                if (value == null) {
                    FidoLogger.warn("CreateCredentialReq", "extensions parse failed,key=" + key);
                } else {
                    extensions.put(key, value);
                }
            }
            publicKeyCredentialCreationOptions.setExtensions(extensions);
        }
        // The timeout is in milliseconds and is converted with truncation: 90500 ms gives 90.0
        // seconds. A missing or non-positive value leaves the timeout unset.
        int timeout = request.optInt("timeout");
        if (timeout > 0) {
            publicKeyCredentialCreationOptions.setTimeoutSeconds((double) TimeUnit.MILLISECONDS.toSeconds(timeout));
        }
        // rp and user are required: getJSONObject throws JSONException when either is absent or is
        // not an object.
        JSONObject rp = request.getJSONObject("rp");
        publicKeyCredentialCreationOptions.setRp(new PublicKeyCredentialRpEntity(rp.optString("id"), rp.optString("name"), null));
        JSONObject user = request.getJSONObject("user");
        String userId = user.optString("id");
        // displayName and name fall back to null rather than an empty string when they are
        // missing.
        publicKeyCredentialCreationOptions.setUser(new PublicKeyCredentialUserEntity(ByteUtils.base64Decode(userId), user.optString("displayName", null), user.optString("name", null)));
        // The decoded user id must be 1 to 64 bytes; for example, a 65-byte id throws.
        if (ByteUtils.isEmpty(publicKeyCredentialCreationOptions.getUser().id) || publicKeyCredentialCreationOptions.getUser().id.length > 64) {
            throw new Exception("length of operation parameter userid is not supported!");
        }
        // An absent or empty pubKeyCredParams array leaves the parameter list unset. Otherwise,
        // entries whose alg Algorithm.decode does not recognize are skipped, so the list can end
        // up empty. A missing alg reads as 0 through optInt.
        JSONArray pubKeyCredParams = request.optJSONArray("pubKeyCredParams");
        if (pubKeyCredParams != null) {
            if (pubKeyCredParams.length() > 0) {
                Algorithm algorithm = null;
                ArrayList credParams = new ArrayList();
                int i = 0;
                while (i < pubKeyCredParams.length()) {
                    int alg = pubKeyCredParams.getJSONObject(i).optInt("alg");
                    algorithm = Algorithm.decode(alg);
                    if (algorithm != null) {
                        credParams.add(new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, algorithm));
                    }
                    i++;
                }
                publicKeyCredentialCreationOptions.setPubKeyCredParams(credParams);
            }
        }
        JSONObject authenticatorSelection = request.optJSONObject("authenticatorSelection");
        if (authenticatorSelection != null) {
            // The attachment comes only from isPasskey; no attachment field in the JSON is read.
            // No selection criteria are set at all when authenticatorSelection is absent.
            Attachment attachment = isPasskey ? Attachment.PLATFORM : Attachment.CROSS_PLATFORM;
            // requireResidentKey stays null when the key is absent, so an absent value and false
            // remain distinguishable.
            Boolean requireResidentKey = null;
            if (authenticatorSelection.has("requireResidentKey")) {
                requireResidentKey = Boolean.valueOf(authenticatorSelection.optBoolean("requireResidentKey"));
            }
            // residentKey and userVerification both default to PREFERRED when they are missing or
            // empty.
            ResidentKeyRequirement residentKeyRequirement = ResidentKeyRequirement.PREFERRED;
            String residentKey = authenticatorSelection.optString("residentKey");
            if (!TextUtils.isEmpty(residentKey)) {
                residentKeyRequirement = ResidentKeyRequirement.fromString(residentKey);
            }
            UserVerificationRequirement userVerificationRequirement = UserVerificationRequirement.PREFERRED;
            if (!TextUtils.isEmpty(authenticatorSelection.optString("userVerification"))) {
                userVerificationRequirement = UserVerificationRequirement.fromString(authenticatorSelection.optString("userVerification"));
            }
            publicKeyCredentialCreationOptions.setAuthenticatorSelection(new AuthenticatorSelectionCriteria(attachment, residentKeyRequirement, requireResidentKey, userVerificationRequirement));
        }
        // optJSONArray yields null when excludeCredentials is absent, and that null is passed on
        // to parseCredentialDescriptors as it is.
        publicKeyCredentialCreationOptions.setExcludeList(Fido2IntentHandler.parseCredentialDescriptors(request.optJSONArray("excludeCredentials")));
        String attestation = request.optString("attestation");
        if (!TextUtils.isEmpty(attestation)) {
            publicKeyCredentialCreationOptions.setAttestation(AttestationConveyancePreference.fromString(attestation));
        }
        // Extension values are converted only after every other field is set, working on the map
        // returned by getExtensions.
        Fido2IntentHandler.convertExtensionValues(publicKeyCredentialCreationOptions.getExtensions());
        return publicKeyCredentialCreationOptions;
    }

    @Override
    public Intent makeErrorResponse(Exception exc) {
        FidoLogger.errorWithCause("CreateCredentialReq", "makeResponseException", exc);
        Intent responseIntent = super.makeErrorResponse(exc);
        if (RequestSource.PUBLIC == this.source) {
            return responseIntent;
        }
        if (RequestSource.PROVIDER != this.source) {
            FidoLogger.error("CreateCredentialReq", "makeResponseException return null");
            return null;
        }
        Intent providerIntent = ExceptionUtils.createCredentialErrorIntent(exc);
        int status = responseIntent.getIntExtra("status", -1);
        String message = responseIntent.getStringExtra("message");
        providerIntent.putExtra("status", status);
        if (message != null) {
            providerIntent.putExtra("message", message);
        }
        return providerIntent;
    }

    @Override
    public Intent makeSuccessResponse(AuthenticatorResponse authenticatorResponse) {
        FidoLogger.info("CreateCredentialReq", "makeResponseSuccess");
        if (RequestSource.PUBLIC == this.source) {
            return super.makeSuccessResponse(authenticatorResponse);
        }
        if (RequestSource.PROVIDER != this.source) {
            FidoLogger.error("CreateCredentialReq", "makeResponseSuccess return null");
            return null;
        } else if (authenticatorResponse == null) {
            return makeErrorResponse(new Fido2Exception(ClientStatus.UNKNOWN, "Make response intent error : AuthenticatorResponse is null"));
        } else {
            try {
                Intent intent = new Intent();
                PendingIntentHandler.setCreateCredentialResponse(intent, new CreatePublicKeyCredentialResponse(authenticatorResponse.toJson()));
                intent.putExtra("status", ByteUtils.fromBcd(ClientStatus.OK.getStatus()));
                return intent;
            } catch (Exception e) {
                return makeErrorResponse(new Fido2Exception(ClientStatus.UNKNOWN, "Make response intent error : " + e));
            }
        }
    }
}
