/*
 * Handles the begin-get query: createQueryRequest unpacks a BeginGetCredentialRequest from the
 * intent extras and requires a public-key option and calling app info. It then parses that
 * option's JSON into GetCredentialListOptions, holding the relying party id and the allowed
 * credential ids. Each problem is stored on the request with setException, and the request is
 * returned early rather than thrown. For PROVIDER sources the success reply carries the response
 * JSON in a message extra; PUBLIC sources use the base intents, and other sources get null.
 */
package app.credential.request;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.GetCredentialListOptions;
import com.garletra.fido2.param.client.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FidoLogger;
import app.util.JsonConverter;

import androidx.credentials.provider.BeginGetCredentialOption;
import androidx.credentials.provider.BeginGetCredentialRequest;
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption;
import androidx.credentials.provider.CallingAppInfo;

/**
 * QueryCredentialRequest.
 */
public final class QueryCredentialRequest extends CredentialRequest {

    public QueryCredentialRequest(Intent requestIntent) {
        super(requestIntent);
    }

    public static CredentialRequest createQueryRequest(Intent requestIntent) {
        // The request object is built first so that every validation failure below can be returned
        // on it as a PARAM_ERR.
        CredentialRequest request = new QueryCredentialRequest(requestIntent);
        Bundle bundle = requestIntent.getExtras();
        if (bundle == null) {
            request.setException(new Fido2Exception(ClientStatus.PARAM_ERR,
                    "Bundle not found in the RequestIntent"));
            return request;
        }

        BeginGetCredentialRequest beginCredRequest = BeginGetCredentialRequest.fromBundle(bundle);
        if (beginCredRequest == null) {
            request.setException(new Fido2Exception(ClientStatus.PARAM_ERR,
                    "BeginGetCredentialRequest not found in the RequestIntent"));
            return request;
        }

        BeginGetPublicKeyCredentialOption beginOption = null;
        // The last BeginGetPublicKeyCredentialOption found is used; other option types are only
        // logged.
        for (BeginGetCredentialOption option : beginCredRequest.getBeginGetCredentialOptions()) {
            FidoLogger.info("QueryCredentialReq", "createFromProvider option=" + option);
            if (option instanceof BeginGetPublicKeyCredentialOption) {
                beginOption = (BeginGetPublicKeyCredentialOption) option;
            }
        }
        if (beginOption == null) {
            request.setException(
                    new Fido2Exception(ClientStatus.PARAM_ERR,
                            "BeginGetPublicKeyCredentialOption not found in the RequestIntent"));
            return request;
        }

        CallingAppInfo callingAppInfo = beginCredRequest.getCallingAppInfo();
        if (callingAppInfo == null) {
            request.setException(
                    new Fido2Exception(ClientStatus.PARAM_ERR,
                            "CallingAppInfo not found in the BeginGetCredentialRequest"));
            return request;
        }

        // Parsing runs only after all structural checks pass. A JSON failure becomes PARAM_ERR and
        // skips setting the origin and signatures.
        try {
            GetCredentialListOptions options = parseQueryOptions(beginOption.getRequestJson());
            request.setOptions(options);
        } catch (Exception e) {
            FidoLogger.errorWithCause("QueryCredentialReq", "Query RequestOptions error: ", e);
            request.setException(new Fido2Exception(ClientStatus.PARAM_ERR,
                    "Query RequestOptions error : " + e));
            return request;
        }


        // Unlike the get flow, which stores the package name, the request origin here is the
        // calling app's origin value.
        request.setOrigin(callingAppInfo.getOrigin());
        request.setSignatures(callingAppInfo.getSigningInfo().getApkContentsSigners());

        return request;
    }

    public static CredentialRequest createQueryFromJson(Intent requestIntent,
                                                        String queryRequestOptionsJson) {
        // The JSON is mapped directly onto GetCredentialListOptions without the checks or caller
        // identity that createQueryRequest records.
        CredentialRequest request = new QueryCredentialRequest(requestIntent);
        RequestOptions queryOptions = JsonConverter.fromJson(queryRequestOptionsJson,
                GetCredentialListOptions.class);
        request.setOptions(queryOptions);
        return request;
    }

    /**
     * Keeps only rpId and the credential ids; other request fields such as challenge or timeout
     * are ignored here.
     */
    public static GetCredentialListOptions parseQueryOptions(String requestJson)
            throws JSONException {
        GetCredentialListOptions options = new GetCredentialListOptions();
        JSONObject requestJsonObject = new JSONObject(requestJson);
        String rpId = requestJsonObject.optString("rpId");
        if (!TextUtils.isEmpty(rpId)) {
            options.setRpId(rpId);
        }

        JSONArray allowCredentialsJson = requestJsonObject.optJSONArray("allowCredentials");

        // A missing allowCredentials leaves the credentials unset, while an empty array sets an
        // empty list.
        if (allowCredentialsJson != null) {
            List<String> credentials = new ArrayList<>();
            for (int i = 0; i < allowCredentialsJson.length(); ++i) {
                JSONObject json = allowCredentialsJson.optJSONObject(i);
                // Entries that are not JSON objects are skipped. Each object adds its id as a
                // string in array order, so two objects give two ids.
                if (json != null) {
                    credentials.add(json.optString("id"));
                }
            }

            options.setCredentials(credentials);
        }
        return options;
    }

    @Override
    public Intent makeErrorResponse(Exception e) {
        FidoLogger.errorWithCause("QueryCredentialReq", "makeResponseException", e);
        // Unlike GetCredentialRequest, errors use the base intent for every source, with no
        // provider-specific error format.
        return super.makeErrorResponse(e);
    }

    @Override
    public Intent makeSuccessResponse(AuthenticatorResponse response) {
        FidoLogger.info("QueryCredentialReq", "makeResponseSuccess");
        if (RequestSource.PUBLIC == this.source) {
            return super.makeSuccessResponse(response);
        } else if (RequestSource.PROVIDER == this.source) {
            // A null response is turned into an UNKNOWN error intent rather than an empty success.
            if (response == null) {
                return makeErrorResponse(new Fido2Exception(ClientStatus.UNKNOWN,
                        "Make response intent error : AuthenticatorResponse is null"));
            }
            try {
                Intent responseIntent = new Intent();
                // The serialized response goes in the message extra. Unlike the provider success
                // of the get flow, no status extra is added.
                responseIntent.putExtra("message", response.toJson());
                return responseIntent;
            } catch (Exception e) {
                return makeErrorResponse(new Fido2Exception(ClientStatus.UNKNOWN,
                        "Make response intent error : " + e));
            }
        } else {
            FidoLogger.error("QueryCredentialReq", "makeResponseSuccess return null");
            return null;
        }
    }
}
