/*
 * Checks whether the caller is a trusted browser, or an app listed as trusted for an rpId, against
 * one fixed JSON document that holds a browser list and an app list. validateFacetIdBrowser and
 * validateFacetIdApp first rebuild their list from a cached string set stored under the encoded
 * config URL. They fetch over the network only when that cached list is absent. After a fetch,
 * storeFacets rewrites both cached lists, so one request refreshes both checks. The HTTPS
 * callbacks reject failed responses and non-JSON content types with SECURITY_ERR.
 */
package com.garletra.fido2.client.logical.facetid;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArraySet;

import app.net.https.HttpsRequester;

import app.util.FidoLogger;
import app.util.JsonConverter;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.logical.facetid.base.BrowserFacets;
import com.garletra.fido2.param.client.ClientStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * browser FacetId checker
 */
public class BrowserClient extends HttpsRequester {

    private static final String TAG = "BrowserClient";

    public BrowserClient(
            Context context, String rpId, String pkgName, String fingerprint) {
        super(context, rpId, pkgName, fingerprint);
        // Unlike AppClient, the URL does not depend on rpId or the caller, so every browser check
        // and app fallback reads the same document.
        configUrl = "https://passkey-config.example/.well-known/trusted-browsers.json";
        FacetIdValidator.getInstance().getBrowserClient();
    }

    @Override
    public void prepareConnection(String url, HttpsURLConnection conn) {
        conn.setRequestProperty("Accept", "application/json");
    }

    @Override
    public String onErrorResponse(String url, int respCode, Map headers)
            throws Fido2Exception {
        // Always throws, so no error body is ever handed to JsonConverter; the status code and URL
        // travel in the SECURITY_ERR message.
        throw new Fido2Exception(
                ClientStatus.SECURITY_ERR,
                "Https failed: respCode=" + respCode + ",url=" + url);
    }

    @Override
    public void onSuccessHeaders(String url, Map headers)
            throws Fido2Exception {
        String value = getHeaderValue(url, headers, "Content-Type");
        // Only containment is tested, so a charset suffix after application/json still passes,
        // while a missing header fails.
        if (TextUtils.isEmpty(value) || !value.contains("application/json")) {
            throw new Fido2Exception(
                    ClientStatus.SECURITY_ERR,
                    "Https compare the header of Content-Type error,url=" + url);
        }
    }

    public final void storeFacets(String url, BrowserFacets facets) {
        String cacheKey;
        Set<String> browserSet = new ArraySet<>();
        Set<String> appSet = new ArraySet<>();
        cacheKey = "browser";
        // A null response, or one without a browser list, stores an empty set, so the cached entry
        // is overwritten instead of keeping older data.
        putCache(url, cacheKey, facets != null && facets.browser != null ? facets.getBrowserSets() : browserSet);
        cacheKey = "app";
        // The app list is written under the same URL key as the browser list with its own sub-key,
        // so a fetch by either validate method refreshes both.
        putCache(url, cacheKey, facets != null && facets.app != null ? facets.getAppSets() : appSet);
    }

    /**
     * Trusted only when a single entry matches the package name, lists fingerprint among its
     * fingerprints and lists rpId among its rpIds. Null entries and null lists are skipped.
     */
    public final boolean isTrustedApp(List<BrowserFacets.App> apps) {
        if (apps != null) {
            for (BrowserFacets.App app : apps) {
                if (app == null) {
                    continue;
                }
                if (TextUtils.equals(app.package_name, pkgName)) {
                    List<String> fingerprints = app.sha256_cert_fingerprints;
                    if (fingerprints != null && fingerprints.contains(fingerprint)) {
                        List<String> ids = app.rpIds;
                        // An entry with the right package and fingerprint but without this rpId is
                        // skipped, and the loop goes on to later entries for the same package.
                        if (ids != null && ids.contains(rpId)) {
                            FidoLogger.info(TAG, "isTrustedApp true");
                            return true;
                        }
                    }
                }
            }
        }
        FidoLogger.info(TAG, "isTrustedApp false");
        return false;
    }

    /**
     * The first entry whose package_name matches decides the result. If its fingerprints lack
     * fingerprint, this returns false without looking at later entries for the same package. rpId is
     * not checked for browsers.
     */
    public final boolean isTrustedBrowser(List<BrowserFacets.Browser> browsers) {
        if (browsers != null) {
            for (BrowserFacets.Browser browser : browsers) {
                if (browser == null) {
                    continue;
                }
                if (TextUtils.equals(browser.package_name, pkgName)) {
                    List<String> fingerprints = browser.sha256_cert_fingerprints;
                    if (fingerprints != null) {
                        for (String fingerprint : fingerprints) {
                            // The comparison is exact string equality with the fingerprint
                            // computed by FidoUtil, so the config must use that same format.
                            if (TextUtils.equals(this.fingerprint, fingerprint)) {
                                FidoLogger.info(TAG, "isTrustedBrowser true");
                                return true;
                            }
                        }
                    }
                    FidoLogger.info(TAG, "isTrustedBrowser false");
                    return false;
                }
            }
        }
        FidoLogger.info(TAG, "isTrustedBrowser false");
        return false;
    }

    public boolean validateFacetIdApp() throws Fido2Exception {
        FidoLogger.info(TAG, "validateFacetIdApp:");
        FidoLogger.debug(TAG, configUrl);
        if (TextUtils.isEmpty(configUrl)) {
            throw new Fido2Exception(
                    ClientStatus.SECURITY_ERR, "vendor browser config url is empty");
        }

        String cacheKey;
        // Only the cache key uses the encoded URL; the request below still uses the raw configUrl.
        String url = encodeString(configUrl);
        BrowserFacets facets = new BrowserFacets();
        cacheKey = "app";
        facets.setAppSets(getCachedSet(url, cacheKey));
        // A non-null cached list is final, even when it yields no match. No request is made, so a
        // newly added app can't pass until the cache is replaced.
        if (facets.app != null) {
            FidoLogger.info(TAG, "validateFacetIdApp from cache");
            return isTrustedApp(facets.app);
        }
        FidoLogger.info(TAG, "request latest");
        checkNetworkConnected();
        String content = requestWithRetry(configUrl);
        // A body that parses to null is still passed to storeFacets, which caches empty sets, and
        // the result is false.
        BrowserFacets newFacets = JsonConverter.fromJson(content, BrowserFacets.class);
        storeFacets(url, newFacets);

        return newFacets != null && isTrustedApp(newFacets.app);
    }

    public boolean validateFacetIdBrowser() throws Fido2Exception {
        FidoLogger.info(TAG, "validateFacetIdBrowser:" + configUrl);
        if (TextUtils.isEmpty(configUrl)) {
            throw new Fido2Exception(
                    ClientStatus.SECURITY_ERR, "vendor browser config url is empty");
        }

        String cacheKey;
        String url = encodeString(configUrl);
        BrowserFacets facets = new BrowserFacets();
        cacheKey = "browser";
        facets.setBrowserSets(getCachedSet(url, cacheKey));
        // Same cache-then-fetch flow as validateFacetIdApp, on the browser sub-key; a fetch here
        // also rewrites the cached app list.
        if (facets.browser != null) {
            FidoLogger.info(TAG, "validateFacetIdBrowser from cache");
            return isTrustedBrowser(facets.browser);
        }
        FidoLogger.info(TAG, "request latest");
        checkNetworkConnected();
        String content = requestWithRetry(configUrl);
        BrowserFacets newFacets = JsonConverter.fromJson(content, BrowserFacets.class);
        storeFacets(url, newFacets);

        return newFacets != null && isTrustedBrowser(newFacets.browser);
    }
}
