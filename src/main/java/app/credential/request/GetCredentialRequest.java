/*
 * Turns a Credential Manager get-credential request, or a JSON string, into FIDO2 request options,
 * and turns authenticator results back into response intents. createGetRequest reads the provider
 * request and picks the public-key option. It parses that option's JSON through
 * parseRequestOptions, narrows the allow list to one credential id when the intent bundle carries
 * one, and records the caller's package and signers. Failures are stored on the request with
 * setException rather than thrown. makeSuccessResponse and makeErrorResponse then shape the reply
 * by the inherited source: PUBLIC uses the base intents, PROVIDER uses Credential Manager formats,
 * and any other source yields null.
 */
package app.credential.request;

import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;

import androidx.credentials.CredentialOption;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.provider.PendingIntentHandler;
import androidx.credentials.provider.ProviderGetCredentialRequest;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.JsonConverter;

/**
 * GetCredentialRequest.
 */
public final class GetCredentialRequest extends CredentialRequest {
    
    public GetCredentialRequest(Intent requestIntent){
        super(requestIntent);
    }

    //Make GetCredentialRequest from a provider request intent.
    public static CredentialRequest createGetRequest(Intent requestIntent) {
        // The request object is created first so that each early exit below can return it with a
        // PARAM_ERR exception attached instead of throwing.
        CredentialRequest request = new GetCredentialRequest(requestIntent);
        ProviderGetCredentialRequest providerRequest = PendingIntentHandler.retrieveProviderGetCredentialRequest(requestIntent);
        if (providerRequest == null) {
            request.setException(new Fido2Exception(ClientStatus.PARAM_ERR,
                    "ProviderGetCredentialRequest not fond in RequestIntent"));
            return request;
        }

        GetPublicKeyCredentialOption getOption = null;
        // When several GetPublicKeyCredentialOption entries are present, the last one wins because
        // each match overwrites getOption; other option types are only logged.
        for (CredentialOption option : providerRequest.getCredentialOptions()) {
            FidoLogger.info("GetCredentialReq", "createFromProvider option=" + option);
            if (option instanceof GetPublicKeyCredentialOption) {
                getOption = (GetPublicKeyCredentialOption) option;
            }
        }
        if (getOption == null) {
            request.setException(new Fido2Exception(ClientStatus.PARAM_ERR,
                    "GetPublicKeyCredentialOption not fond in ProviderCreateCredentialRequest"));
            return request;
        }

        try {
            // The action decides transport filtering in parseRequestOptions: passkey requests keep
            // only the INTERNAL transport, and any other action drops INTERNAL.
            boolean isGetPasskeys = "com.garletra.fido2.credential.action.GET_PASSKEY".equals(requestIntent.getAction());
            String message = getOption.getRequestJson();
            FidoLogger.info("GetCredentialReq", "message:" + message);
            PublicKeyCredentialRequestOptions options = parseRequestOptions(message, isGetPasskeys);
            BaseBundle data = requestIntent.getBundleExtra("EXTRA_KEY_CREDENTIAL_DATA");
            String credId = null;
            if (data != null) {
                credId = data.getString("credId", null);
                FidoLogger.info("GetCredentialReq", "credId: " +  credId);
            }
            // A credId in the EXTRA_KEY_CREDENTIAL_DATA bundle replaces whatever allow list the
            // JSON produced with a single descriptor for that Base64-decoded id on INTERNAL;
            // isDiscoverCredential keeps the value parseRequestOptions gave it.
            if (credId != null) {
                ArrayList<AuthenticatorTransport> transports = new ArrayList<>();
                transports.add(AuthenticatorTransport.INTERNAL);
                List<PublicKeyCredentialDescriptor> allowList = new ArrayList<>();
                allowList.add(
                        new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY,
                                ByteUtils.base64Decode(credId), transports));
                options.setAllowList(allowList);
            }

            // The origin and the client data hash are copied together, so the options never carry
            // the caller's hash without its origin.
            if (!TextUtils.isEmpty(providerRequest.getCallingAppInfo().getOrigin())) { // caller supplied an origin, use it with its client data hash
                options.setOrigin(providerRequest.getCallingAppInfo().getOrigin());
                options.setClientDataHash(getOption.getClientDataHash());
            }

            request.setOptions(options);
        } catch (Exception e) {
            FidoLogger.errorWithCause("GetCredentialReq", "Get RequestOptions error.", e);
            request.setException(new Fido2Exception(ClientStatus.PARAM_ERR,
                    "Get RequestOptions error : " + e));
            return request;
        }

        // The request origin here is the calling package name, not the web origin placed in the
        // options above; the signers come from the caller's signing info.
        request.setOrigin(providerRequest.getCallingAppInfo().getPackageName());
        request.setSignatures(providerRequest.getCallingAppInfo().getSigningInfo().getApkContentsSigners());
        return request;
    }

    //Make GetCredentialRequest by json.
    public static CredentialRequest createFromJson(Intent requestIntent,
                                                   String getRequestOptionsJson) {
        // The JSON is mapped straight onto PublicKeyCredentialRequestOptions by JsonConverter,
        // with no exception, origin or signatures recorded.
        CredentialRequest request = new GetCredentialRequest(requestIntent);
        RequestOptions getOptions = JsonConverter.fromJson(getRequestOptionsJson,
                PublicKeyCredentialRequestOptions.class);
        request.setOptions(getOptions);
        return request;
    }

    /**
     * Builds options from WebAuthn-style request JSON and sets only fields that are present and
     * non-empty, so absent keys keep the defaults of a fresh PublicKeyCredentialRequestOptions.
     */
    public static PublicKeyCredentialRequestOptions parseRequestOptions(String requestJson,
                                                                        boolean isGetPasskeys)
            throws AttestationConveyancePreference.UnsupportedException, JSONException {
        PublicKeyCredentialRequestOptions options = new PublicKeyCredentialRequestOptions();
        JSONObject request = new JSONObject(requestJson);

        String challenge = request.optString("challenge");
        if (!TextUtils.isEmpty(challenge)) {
            options.setChallenge(ByteUtils.base64Decode(challenge));
        }
        JSONObject extJson = request.optJSONObject("extensions");
        if (extJson != null) {
            Map<String, Object> extensions = new HashMap<>();
            Iterator<String> it = extJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Extension values that Fido2IntentHandler cannot parse come back null and are
                // skipped with a warning, so one bad extension does not fail the whole request.
                Object value = Fido2IntentHandler.parseExtensionValue(key, extJson.opt(key));
                if (value == null) {
                    FidoLogger.warn("GetCredentialReq", "extensions parse failed,key=" + key);
                    continue;
                }
                extensions.put(key, value);
            }
            options.setExtensions(extensions);
        }

        // optInt yields 0 for a missing or non-numeric timeout, which keeps the default.
        // Milliseconds are truncated to whole seconds: 60000 gives 60, 1500 gives 1, and 999 gives
        // 0.
        int timeout = request.optInt("timeout");
        if (timeout > 0) {
            options.setTimeoutSeconds(TimeUnit.MILLISECONDS.toSeconds(timeout));
        }
        String rpId = request.optString("rpId");
        if (!TextUtils.isEmpty(rpId)) {
            options.setRpId(rpId);
        }
        JSONArray allowCredentialsJson = request.optJSONArray("allowCredentials");
        List<PublicKeyCredentialDescriptor> allowCredentials = Fido2IntentHandler.parseCredentialDescriptors(
                allowCredentialsJson);
        // A non-empty allow list turns off discoverable-credential mode; a missing or empty list
        // turns it on.
        if (allowCredentials != null && !allowCredentials.isEmpty()) {
            options.isDiscoverCredential = false;
            List<PublicKeyCredentialDescriptor> filteredAllowCredentials = new ArrayList<>();
            for (PublicKeyCredentialDescriptor descriptor:allowCredentials){
                List<AuthenticatorTransport> transports = descriptor.transports;

                // A descriptor with no transports is treated as reachable over every
                // AuthenticatorTransport value before filtering.
                if (transports == null || transports.isEmpty()){
                    descriptor.transports = new ArrayList<>(Arrays.asList(AuthenticatorTransport.values()));
                }

                if (isGetPasskeys){// passkeys only use the internal transport
                    descriptor.transports = new ArrayList<>();
                    descriptor.transports.add(AuthenticatorTransport.INTERNAL);
                } else {
                    // Removal works on a new list, so the list object the descriptor held before
                    // is not changed. For example, [USB, INTERNAL] becomes [USB], and [INTERNAL]
                    // becomes empty.
                    descriptor.transports = new ArrayList<>(descriptor.transports);
                    descriptor.transports.remove(AuthenticatorTransport.INTERNAL);
                }

                // Descriptors left with no transport are dropped. If every one is dropped, the
                // allow list is empty yet isDiscoverCredential stays false.
                if (!descriptor.transports.isEmpty()) {
                    filteredAllowCredentials.add(descriptor);
                }
            }

            options.setAllowList(filteredAllowCredentials);
        } else {
            options.isDiscoverCredential = true;
        }

        // Called last, on the map held by the options, after every other field is set; any return
        // value is ignored.
        Fido2IntentHandler.convertExtensionValues(options.getExtensions());

        return options;
    }

    @Override
    public Intent makeErrorResponse(Exception e) {
        FidoLogger.errorWithCause("GetCredentialReq", "makeResponseException", e);
        // The base intent is always built first because the PROVIDER branch reuses its status and
        // message extras.
        Intent responseIntent = super.makeErrorResponse(e);
        if (RequestSource.PUBLIC == this.source) {
            return responseIntent;
        } else if (RequestSource.PROVIDER == this.source) {
            // Provider callers get the Credential Manager error intent from ExceptionUtils, with
            // the status copied over (-1 if the base intent lacks one) and the message copied only
            // when present.
            Intent providerIntent = ExceptionUtils.getCredentialErrorIntent(e);
            int status = responseIntent.getIntExtra("status", -1);
            String message = responseIntent.getStringExtra("message");
            providerIntent.putExtra("status", status);
            if (message != null) {
                providerIntent.putExtra("message", message);
            }
            return providerIntent;
        } else {
            FidoLogger.error("GetCredentialReq", "makeResponseException return null");
            return null;
        }
    }

    @Override
    public Intent makeSuccessResponse(AuthenticatorResponse response) {
        FidoLogger.info("GetCredentialReq", "makeResponseSuccess");
        if (RequestSource.PUBLIC == this.source) {
            return super.makeSuccessResponse(response);
        } else if (RequestSource.PROVIDER == this.source) {
            // A null response is reported through makeErrorResponse as UNKNOWN, so the provider
            // caller still receives an error intent.
            if (response == null) {
                return makeErrorResponse(new Fido2Exception(ClientStatus.UNKNOWN,
                        "Make response intent error : AuthenticatorResponse is null"));
            }
            try {
                Intent responseIntent = new Intent();
                // The authenticator response JSON is wrapped as a PublicKeyCredential inside a
                // GetCredentialResponse and attached through PendingIntentHandler. A status extra
                // holding ClientStatus.OK, passed through ByteUtils.fromBcd, is added next.
                PendingIntentHandler.setGetCredentialResponse(responseIntent,
                        new GetCredentialResponse(new PublicKeyCredential(response.toJson())));

                responseIntent.putExtra("status",
                        ByteUtils.fromBcd(ClientStatus.OK.getStatus()));

                return responseIntent;
            } catch (Exception e) {
                return makeErrorResponse(new Fido2Exception(ClientStatus.UNKNOWN,
                        "Make response intent error : " + e));
            }
        } else {
            FidoLogger.error("GetCredentialReq", "makeResponseSuccess return null");
            return null;
        }
    }
}
