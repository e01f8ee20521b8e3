/*
 * Runs before a FIDO2 request is served and decides, from the options type and the calling
 * package, whether the caller may act for the relying party id. validate lets reset requests,
 * opted-out local transports and privileged callers through. Other callers go to validateCaller,
 * which treats a non-empty origin as a browser request checked by BrowserClient. Without an origin
 * the caller is checked as an app by AppClient, with BrowserClient's app list as a fallback.
 * Rejection is a Fido2Exception with SECURITY_ERR and a normal return means accepted. The checks
 * may use the network, so validate refuses to run on the main thread.
 */
package com.garletra.fido2.client.logical.facetid;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import app.util.FidoLogger;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.DeleteOptions;
import com.garletra.fido2.param.client.GetCredentialListOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;

import fido.FidoUtil;

/**
 * FacetId validator
 */
public class FacetIdValidator {

    private static final String TAG = "FacetIDsValidator";

    /**
     * Volatile, so a thread that skips the lock in getInstance sees a fully constructed instance.
     */
    public static volatile FacetIdValidator instance;

    public static FacetIdValidator getInstance() {
        if (instance == null) {
            synchronized (FacetIdValidator.class) {
                if (instance == null) {
                    instance = new FacetIdValidator();
                }
            }
        }
        return instance;
    }

    public interface Validator {}

    public final void validateCaller(
            Context context,
            String rpId,
            String origin,
            String pkgName,
            RequestSource source)
            throws Fido2Exception {

        // no-calling-pkg
        if (TextUtils.isEmpty(pkgName)) {
            throw new Fido2Exception(
                    ClientStatus.SECURITY_ERR, "Cannot obtain calling package name");
        }
        // no-request_source
        if (source == null) {
            throw new Fido2Exception(
                    ClientStatus.SECURITY_ERR, "Cannot obtain calling request source");
        }
        // Computed once and passed to every client below, so the browser, app and fallback checks
        // all compare the same value.
        final String fingerprint = FidoUtil.getSha256Fingerprint(context, pkgName);
        // fix context
        context = context.getApplicationContext();
        // A non-empty origin sends the request to the browser list; a null or empty origin sends
        // it to the app checks.
        final boolean isBrowser = !TextUtils.isEmpty(origin);

        FidoLogger.info(TAG, "execute isBrowser " + isBrowser);
        if (isBrowser) {
            // Self request auth
            if (pkgName.equals(context.getPackageName())) {
                // A browser request from this package itself skips the network only when it also
                // has the system signature; otherwise it is checked against the browser list like
                // any other caller.
                if (FidoUtil.isSystemSignature(context, pkgName)) {
                    return;
                }
            }
            // Update FacetId from network
            boolean isTrusted =
                    new BrowserClient(context, rpId, pkgName, fingerprint)
                            .validateFacetIdBrowser();
            FidoLogger.info(TAG, "browser isTrusted=" + isTrusted);
            if (!isTrusted) {
                throw new Fido2Exception(
                        ClientStatus.SECURITY_ERR, "caller browser cannot be trusted");
            }
        } else {
            boolean isTrusted = false;
            try {
                isTrusted =
                        new AppClient(context, rpId, pkgName, source, fingerprint)
                                .validateFacetId();
            } catch (Fido2Exception e) {
                // Only a thrown failure from AppClient (HTTP error, wrong content type, unparsable
                // or empty list) triggers the fallback to the shared app list; a plain false
                // result does not.
                boolean compatibleApp =
                        isCompatibleAppTrusted(context, rpId, pkgName, fingerprint);
                FidoLogger.info(TAG, "execute compatibleApp isTrusted=" + compatibleApp);
                if (!compatibleApp) {
                    // When the fallback also fails, the original AppClient exception is rethrown,
                    // so the caller sees that cause rather than the fallback's.
                    throw e;
                }
                return;
            }
            FidoLogger.info(TAG, "app isTrusted=" + isTrusted);
            if (!isTrusted) {
                throw new Fido2Exception(
                        ClientStatus.SECURITY_ERR, "caller app cannot be trusted");
            }
        }
    }

    public Validator getBrowserClient() {
        return null;
    }

    public final boolean isCompatibleAppTrusted(
            Context context, String rpId, String pkgName, String fingerprint) {
        // Every exception, including Fido2Exception, is logged and turned into false, so this
        // method never throws and validateCaller can rethrow its own error.
        try {
            return new BrowserClient(context, rpId, pkgName, fingerprint)
                    .validateFacetIdApp();
        } catch (Exception e) {
            FidoLogger.error(TAG, e.toString());
            return false;
        }
    }

    public void validate(
            Context context,
            RequestOptions options,
            String pkgName,
            RequestSource source,
            Transport transport)
            throws Fido2Exception {

        // Reset requests return before the thread check, so they are accepted even on the main
        // thread.
        if (options instanceof ResetOptions) {
            FidoLogger.info(TAG, "not validate");
            return;
        }
        // The checks can block on HTTPS requests, so calling validate from the main thread fails
        // at once.
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("FacetIDsValidator must run work thread");
        }

        boolean skipValidateFacetId = false;
        // Only local transports can opt out, by isValidateFacet returning false; every other
        // transport is checked.
        if (transport instanceof AbstractLocalTransport) {
            skipValidateFacetId =
                    !((AbstractLocalTransport) transport).isValidateFacet();
        }
        if (skipValidateFacetId) {
            FidoLogger.info(TAG, "validate return");
            return;
        }
        if (options instanceof PublicKeyCredentialCreationOptions) {
            FidoLogger.info(TAG, "validate PublicKeyCredentialCreationOptions");
            PublicKeyCredentialCreationOptions p = (PublicKeyCredentialCreationOptions) options;
            // Creation takes its rpId from the rp entity and assertion options use getRpId; both
            // pass the options' origin to choose browser or app checking.
            validateCaller(context, p.getRp().id, options.getOrigin(), pkgName, source);
        } else if (options instanceof PublicKeyCredentialRequestOptions) {
            FidoLogger.info(TAG, "validate PublicKeyCredentialRequestOptions");
            PublicKeyCredentialRequestOptions p = (PublicKeyCredentialRequestOptions) options;
            validateCaller(context, p.getRpId(), options.getOrigin(), pkgName, source);
        } else if (options instanceof GetCredentialListOptions) {
            FidoLogger.info(TAG, "validate GetCredentialListOptions");
            GetCredentialListOptions p = (GetCredentialListOptions) options;
            String rpId = p.getRpId();
            // Callers holding the codebook permission hit the empty branch and return with no
            // check at all.
            if (FidoUtil.hasCodebookPermission(context, pkgName)) {
                // codebook always pass
            } else if (pkgName.equals(context.getPackageName())) {
                // common self request
                if (FidoUtil.isSystemSignature(context, pkgName)) {
                    // A self-request with the system signature is accepted here; both remaining
                    // branches make the same validateCaller call.
                    return;
                }
                validateCaller(context, rpId, options.getOrigin(), pkgName, source);
            } else {
                // other common app
                validateCaller(context, rpId, options.getOrigin(), pkgName, source);
            }
        } else if (options instanceof DeleteOptions) {
            FidoLogger.info(TAG, "validate DeleteOptions");
            DeleteOptions p = (DeleteOptions) options;
            String rpId = p.getRpId();
            // Same permission, self-request and default rules as the credential list case, applied
            // to deletion.
            if (FidoUtil.hasCodebookPermission(context, pkgName)) {
                // codebook always pass
            } else if (pkgName.equals(context.getPackageName())) {
                // common self request
                if (FidoUtil.isSystemSignature(context, pkgName)) {
                    return;
                }
                validateCaller(context, rpId, options.getOrigin(), pkgName, source);
            } else {
                // other common app
                validateCaller(context, rpId, options.getOrigin(), pkgName, source);
            }
        } else {
            // Any other options type is only logged and returns without a caller check, so it is
            // accepted.
            FidoLogger.info(TAG, "validate unknown");
        }
    }
}
