package com.garletra.fido2.client.logical;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garletra.fido2.client.FidoActivity;
import com.garletra.fido2.param.client.CollectedClientData;
import com.garletra.fido2.param.client.HwClientData;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.utils.JsonAdapter;
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.security.MessageDigest;

public class ClientDataProcessor {
    private static final String TAG = "ClientDataProcessor";
    /**
     * Used both to find the caller (it must be a FidoActivity for that) and to reach the
     * PackageManager; when null, getClientData throws before any other work.
     */
    private final Context ctx;

    public ClientDataProcessor(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * get caller application package name
     * notice: if not invoked from an activity, the caller name is taken from FidoActivity.callerPkgName
     */
    private String getCallerPackageName() {
        if (ctx == null) {
            FidoLogger.error(TAG, "getCallerPackageName failed by ctx null!");
            return null;
        }

        // Only a FidoActivity context can yield a name. Any other context returns null, which
        // makes the asset-link path throw.
        if (ctx instanceof FidoActivity) {
            FidoActivity activity = (FidoActivity) ctx;
            // With no calling activity (not started for result), the name comes from the
            // activity's public callerPkgName field. That value may be null or empty, so callers
            // test it with TextUtils.isEmpty.
            if (activity.getCallingActivity() == null) {
                FidoLogger.info(TAG, "invoke from Service, get caller application package name");
                String callerPkgName = activity.callerPkgName;
                Log.w(TAG, "getCallerPackageName => " + callerPkgName);
                return callerPkgName;
            }

            String callerName = activity.getCallingActivity().getPackageName();
            if (!TextUtils.isEmpty(callerName)) {
                FidoLogger.debug(TAG, "Caller package " + callerName);
                return callerName;
            } else {
                FidoLogger.error(TAG, "Cannot obtain calling package name, must be called via startActivityForResult.");
            }
        }

        return null;
    }

    public String getClientData(RequestOptions request) throws AkException {
        if (ctx == null) {
            FidoLogger.error(TAG, "getClientData failed by ctx null");
            throw new AkException((short) 2);
        }

        if (request == null) {
            FidoLogger.error(TAG, "getClientData failed by request null");
            throw new AkException((short) 2);
        }

        // Dispatch on the concrete subtype. Any other RequestOptions subclass reaches the throw
        // below.
        if (request instanceof PublicKeyCredentialCreationOptions) {
            return getRegClientData((PublicKeyCredentialCreationOptions) request);
        } else if (request instanceof PublicKeyCredentialRequestOptions) {
            return getAuthClientData((PublicKeyCredentialRequestOptions) request);
        }

        throw new AkException((short) 2);
    }

    //make reg clientdata
    private String getRegClientData(PublicKeyCredentialCreationOptions request) throws AkException {
        boolean usingLinkFormat = false;
        // The flag stays false if the map is absent, the key is missing, or the cast fails. For
        // example, the string "true" throws ClassCastException and a null value throws
        // NullPointerException on unboxing. Both are caught, so the normal format is used.
        if (request.getHwOptions() != null) {
            if (request.getHwOptions().containsKey("asset_link")) {
                try {
                    usingLinkFormat = (boolean) request.getHwOptions().get("asset_link");
                } catch (Exception e) {
                    FidoLogger.debug(TAG, "usingHw parse failed");
                }
            }
        }

        if (usingLinkFormat) {
            FidoLogger.debug(TAG, "using link format");
            String callerPackage = getCallerPackageName();
            // The asset-link format cannot be built without a package name, so a null or empty
            // name aborts the request.
            if (TextUtils.isEmpty(callerPackage)) {
                FidoLogger.error(TAG, "getClientData failed by package name null");
                throw new AkException((short) 2);
            }
            HwClientData clientData = new HwClientData();
            byte[] challenge = request.getChallenge();
            // The raw challenge bytes are stored as base64 text, the same way in both formats.
            clientData.challenge = ByteUtils.base64Encode(challenge);
            // The origin here is the APK signing-key facet ID, not a web origin. It also requires
            // the package to be installed and signed.
            clientData.origin = getHwOrigin(ctx, callerPackage);
            clientData.androidPackageName = callerPackage;
            // Apart from its log lines, getAuthClientData mirrors this method and differs only in
            // using "webauthn.get".
            clientData.type = "webauthn.create";
            return JsonAdapter.toJson(clientData);

        } else {
            FidoLogger.debug(TAG, "using normal format");
            CollectedClientData clientData = new CollectedClientData();
            byte[] challenge = request.getChallenge();
            clientData.challenge = ByteUtils.base64Encode(challenge);
            clientData.origin = getCommonOrigin(request);
            // The token binding value is copied from the request unchanged.
            clientData.tokenBinding = request.getTokenBinding();
            clientData.type = "webauthn.create";
            return JsonAdapter.toJson(clientData);
        }
    }

    /**
     * Same structure as getRegClientData. Only the type string differs and the debug logging is
     * omitted.
     */
    private String getAuthClientData(PublicKeyCredentialRequestOptions request) throws AkException {
        boolean usingLinkFormat = false;
        if (request.getHwOptions() != null) {
            if (request.getHwOptions().containsKey("asset_link")) {
                try {
                    usingLinkFormat = (boolean) request.getHwOptions().get("asset_link");
                } catch (Exception e) {
                    FidoLogger.debug(TAG, "usingHw parse failed");
                }
            }
        }

        if (usingLinkFormat) {
            String callerPackage = getCallerPackageName();
            if (TextUtils.isEmpty(callerPackage)) {
                FidoLogger.error(TAG, "getClientData failed by package name null");
                throw new AkException((short) 2);
            }
            HwClientData clientData = new HwClientData();
            byte[] challenge = request.getChallenge();
            clientData.challenge = ByteUtils.base64Encode(challenge);
            clientData.origin = getHwOrigin(ctx, callerPackage);
            clientData.androidPackageName = callerPackage;
            clientData.type = "webauthn.get";
            return JsonAdapter.toJson(clientData);
        } else {
            CollectedClientData clientData = new CollectedClientData();
            byte[] challenge = request.getChallenge();
            clientData.challenge = ByteUtils.base64Encode(challenge);
            clientData.origin = getCommonOrigin(request);
            clientData.tokenBinding = request.getTokenBinding();
            clientData.type = "webauthn.get";
            return JsonAdapter.toJson(clientData);
        }
    }

    private static String getCommonOrigin(RequestOptions options) throws AkException {
        if (!TextUtils.isEmpty(options.getOrigin())) {
            return options.getOrigin();
        }

        if (options instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions creationOptions = (PublicKeyCredentialCreationOptions) options;
            return "https://" + creationOptions.getRp().id;
        } else if (options instanceof PublicKeyCredentialRequestOptions) {
            PublicKeyCredentialRequestOptions requestOptions = (PublicKeyCredentialRequestOptions) options;
            return "https://" + requestOptions.getRpId();
        }

        // Reached only for subtypes other than the two handled; the builders in this class pass
        // only those two.
        throw new AkException((short) 2);
    }


    /**
     * Derives the facet ID: SHA-256 over the first signing certificate of callerPackage, then
     * URL-safe base64.
     */
    private String getHwOrigin(Context ctx, String callerPackage) throws AkException {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES);
            Signature[] signs = pInfo.signatures;
            // Only signs[0] is hashed, so later signatures do not affect the result. An empty or
            // absent array falls through to the throw.
            if (signs != null && signs.length != 0) {
                // generate app hash
                MessageDigest digest = MessageDigest.getInstance("SHA256");
                digest.update(signs[0].toByteArray());
                byte[] callerCertHash = digest.digest();
                // calc facetID
                String facetID = "android:apk-key-hash:" + Base64.encodeToString(callerCertHash,
                        Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                Log.w(TAG, "facetID:" + facetID);
                return facetID;
            }
        } catch (Exception e) {
            // Any failure is logged and then turned into an AkException, including an unknown
            // package or a digest lookup error.
            FidoLogger.errorWithCause(TAG, "getHwOrigin failed", e);
        }

        throw new AkException((short) 2);
    }
}
