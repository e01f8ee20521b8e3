/*
 * Builds the JSON client data string that goes with a WebAuthn registration ("webauthn.create") or
 * assertion ("webauthn.get") request. getClientData picks the method by the concrete options type.
 * Each method then asks isUsingLinkFormat which record to fill: an HwClientData bound to this app,
 * with the facet id from FidoUtil and the package name, or a CollectedClientData with the origin
 * from resolveOrigin and the request's token binding. In both, the raw challenge bytes are
 * base64-encoded by ByteUtils before JsonConverter serializes the record. The stored context and
 * package name feed only the app-bound record.
 */
package fido.client;

import android.content.Context;
import android.text.TextUtils;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.param.client.CollectedClientData;
import com.garletra.fido2.param.client.HwClientData;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;

import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.JsonConverter;
import fido.FidoUtil;

import java.util.Map;

public class ClientDataProcessor {
    public final Context context;
    public final String packageName;

    public ClientDataProcessor(Context ctx, String packageName) {
        this.context = ctx;
        this.packageName = packageName;
    }

    // The "asset_link" option wins; without it, a missing origin selects the asset link format.
    public static boolean isUsingLinkFormat(RequestOptions options) {
        Map<String, Object> extensionMap = options.getOptions();
        Boolean assetLinkFlag = null;
        if (extensionMap != null && extensionMap.containsKey("asset_link")) {
            // A value that is not a Boolean, such as the string "true", makes the cast throw;
            // catching it leaves the flag null so the origin check decides instead. A key mapped
            // to null also ends up there.
            try {
                assetLinkFlag = (Boolean) extensionMap.get("asset_link");
            } catch (Exception e) {
                assetLinkFlag = null;
            }
        }
        if (assetLinkFlag == null) {
            assetLinkFlag = Boolean.valueOf(TextUtils.isEmpty(options.getOrigin()));
        }
        FidoLogger.info("ClientDataProcessor", "isUsingLinkFormat:" + assetLinkFlag);
        return assetLinkFlag.booleanValue();
    }

    public final String getClientDataForCreate(PublicKeyCredentialCreationOptions options) throws Fido2Exception, AkException {
        // In the app-bound branch the request's own origin is ignored, and the origin comes from
        // the package's facet id.
        if (isUsingLinkFormat(options)) {
            byte[] challenge = options.getChallenge();
            HwClientData data = new HwClientData();
            data.challenge = ByteUtils.base64Encode(challenge);
            data.origin = FidoUtil.getFacetId(this.context, this.packageName);
            data.androidPackageName = this.packageName;
            data.type = "webauthn.create";
            return JsonConverter.toJson(data);
        }
        byte[] challenge = options.getChallenge();
        CollectedClientData collectedData = new CollectedClientData();
        collectedData.challenge = ByteUtils.base64Encode(challenge);
        // Unlike the app-bound branch, this record carries no package name but does carry the
        // token binding.
        collectedData.origin = resolveOrigin(options);
        collectedData.tokenBinding = options.getTokenBinding();
        collectedData.type = "webauthn.create";
        return JsonConverter.toJson(collectedData);
    }

    public final String getClientDataForGet(PublicKeyCredentialRequestOptions options) throws Fido2Exception, AkException {
        if (isUsingLinkFormat(options)) {
            byte[] challenge = options.getChallenge();
            HwClientData data = new HwClientData();
            data.challenge = ByteUtils.base64Encode(challenge);
            data.origin = FidoUtil.getFacetId(this.context, this.packageName);
            data.androidPackageName = this.packageName;
            data.type = "webauthn.get";
            return JsonConverter.toJson(data);
        }
        byte[] challenge = options.getChallenge();
        CollectedClientData collectedData = new CollectedClientData();
        collectedData.challenge = ByteUtils.base64Encode(challenge);
        collectedData.origin = resolveOrigin(options);
        collectedData.tokenBinding = options.getTokenBinding();
        collectedData.type = "webauthn.get";
        return JsonConverter.toJson(collectedData);
    }

    /**
     * Only the two concrete option types are supported; any other RequestOptions subtype, or null,
     * fails with code 2.
     */
    public String getClientData(RequestOptions options) throws Fido2Exception, AkException {
        if (options instanceof PublicKeyCredentialCreationOptions) {
            return getClientDataForCreate((PublicKeyCredentialCreationOptions) options);
        }
        if (options instanceof PublicKeyCredentialRequestOptions) {
            return getClientDataForGet((PublicKeyCredentialRequestOptions) options);
        }
        throw new AkException((byte) 2, "getClientData failed by request error");
    }

    public final String resolveOrigin(RequestOptions options) throws AkException {
        if (!TextUtils.isEmpty(options.getOrigin())) {
            return options.getOrigin();
        }
        if (options instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions requestForCreate = (PublicKeyCredentialCreationOptions) options;
            return "https://" + requestForCreate.getRp().id;
        } else if (options instanceof PublicKeyCredentialRequestOptions) {
            PublicKeyCredentialRequestOptions requestForGet = (PublicKeyCredentialRequestOptions) options;
            return "https://" + requestForGet.getRpId();
        } else {
            throw new AkException((byte) 2);
        }
    }
}
