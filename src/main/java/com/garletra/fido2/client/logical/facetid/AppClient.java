/*
 * Decides whether a calling Android app is trusted for an rpId by fetching a JSON statement list
 * from the relying party's domain. It then matches the caller's package name and fingerprint
 * against that list. The constructor picks the URL once through generateUrl, and validateFacetId
 * hands it to checkFacetId. checkFacetId consults a cached set keyed by the encoded URL, then
 * falls back to a network fetch, parseTrustedFacets filtering and isTrusted matching. The HTTPS
 * callbacks turn a failed response, or one whose Content-Type lacks application/json, into
 * SECURITY_ERR. A successful network match is written back to the cache.
 */
package com.garletra.fido2.client.logical.facetid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import androidx.collection.ArraySet;

import app.net.https.HttpsRequester;

import app.util.FidoLogger;
import app.util.JsonConverter;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.facetid.base.TrustedFacets;
import com.garletra.fido2.param.client.ClientStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * app FacetId checker
 */
public class AppClient extends HttpsRequester {

    private static final String TAG = "AppClient";

    public AppClient(
            Context context,
            String rpId,
            String pkgName,
            RequestSource fidoClientType,
            String fingerprint) {
        super(context, rpId, pkgName, fingerprint);
        // generateUrl reads context, rpId and pkgName, so it can only run after the super
        // constructor has set them.
        configUrl = generateUrl(fidoClientType);
    }

    @Override
    public void prepareConnection(String url, HttpsURLConnection conn) {
        // Asks for JSON; onSuccessHeaders later refuses any response that does not declare it.
        conn.setRequestProperty("Accept", "application/json");
    }

    @Override
    public String onErrorResponse(String url, int respCode, Map headers)
            throws Fido2Exception {
        // Always throws, so the String return is never produced; an HTTP failure reaches
        // checkFacetId as SECURITY_ERR carrying the status code and URL, and no error body is
        // parsed.
        throw new Fido2Exception(
                ClientStatus.SECURITY_ERR,
                "Https failed: respCode=" + respCode + ",url=" + url);
    }

    @Override
    public void onSuccessHeaders(String url, Map headers)
            throws Fido2Exception {
        String value = getHeaderValue(url, headers, "Content-Type");
        // Only containment is tested, so a value like application/json; charset=utf-8 passes while
        // a missing header or text/html fails.
        if (TextUtils.isEmpty(value) || !value.contains("application/json")) {
            throw new Fido2Exception(
                    ClientStatus.SECURITY_ERR,
                    "Https compare the header of Content-Type error,url=" + url);
        }
    }

    public final List<TrustedFacets.Target> parseTrustedFacets(String content) throws Fido2Exception {
        // parse content: [{},{},...]
        TrustedFacets[] array = null;
        try {
            // A parse failure leaves array null, which the check below reports with the same
            // "empty" error as an empty JSON array.
            array = JsonConverter.fromJson(content, TrustedFacets[].class);
        } catch (Exception e) {
        }
        if (array == null || array.length == 0) {
            throw new Fido2Exception(ClientStatus.SECURITY_ERR, "Https content parse is empty");
        }
        FidoLogger.info(TAG, "convertResponseContent size=" + array.length);
        List<TrustedFacets.Target> targetList = new ArrayList<>();
        // Keeps an entry only if its relation list includes get_login_creds and its target
        // namespace is android_app. For example, an android_app entry whose relations name some
        // other permission is dropped, as is a web-namespace entry with the right relation.
        for (TrustedFacets trustedFacets : array) {
            if (trustedFacets.relation == null
                    || trustedFacets.relation.isEmpty()
                    || trustedFacets.target == null) {
                continue;
            }
            if (!trustedFacets.relation.contains(
                    "delegate_permission/common.get_login_creds")) {
                continue;
            }
            if (!"android_app".equals(trustedFacets.target.namespace)) {
                continue;
            }
            targetList.add(trustedFacets.target);
        }
        FidoLogger.info(TAG, "convertResponseContent size=" + targetList.size());
        // Throws instead of returning an empty list, so checkFacetId always receives at least one
        // candidate target to test.
        if (targetList.isEmpty()) {
            throw new Fido2Exception(ClientStatus.SECURITY_ERR, "Https content parse mismatch");
        }
        return targetList;
    }

    /**
     * PUBLIC uses fido2-trusted-facets.json and other sources use assetlinks.json, both on
     * rpId. PROVIDER always uses that default. Other sources may redirect it through the
     * app's meta-data.
     */
    public final String generateUrl(RequestSource fidoClientType) {
        // The rpId is substituted as the host, so the lookup stays on the relying party's own
        // domain; only the file name differs by source.
        final String defaultUrl =
                String.format(
                        fidoClientType == RequestSource.PUBLIC
                                ? "https://%1$s/.well-known/fido2-trusted-facets.json"
                                : "https://%1$s/.well-known/assetlinks.json",
                        rpId);

        if (fidoClientType == RequestSource.PROVIDER) {
            return defaultUrl;
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai =
                    pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) {
                return defaultUrl;
            }
            // Bundle.getInt yields 0 when the key is absent, so 0 here means no resource was
            // declared and the default is used.
            int res = ai.metaData.getInt("fido2.trusted.facets");
            if (res == 0) {
                return defaultUrl;
            }
            // The meta-data value is a string resource id in the caller's own package. Its text is
            // read from that package's resources and parsed as a JSON array of objects with an
            // include field.
            String metaData = pm.getResourcesForApplication(pkgName).getString(res);
            FidoLogger.info(TAG, "generateUrl metaData:" + metaData);
            MetaDataFacet[] facets =
                    JsonConverter.fromJson(metaData, MetaDataFacet[].class);
            if (facets == null || facets.length == 0) {
                return defaultUrl;
            }
            String urlHeader = "https://" + rpId + "/";
            for (MetaDataFacet facet : facets) {
                if (facet.include == null || !facet.include.startsWith(urlHeader)) {
                    continue;
                }
                FidoLogger.info(TAG, "generateUrl use metaData");
                return facet.include;
            }
        } catch (Exception e) {
            // Any failure, such as an unknown package or malformed meta-data JSON, falls through
            // to the default URL instead of failing the check.
            FidoLogger.error(TAG, "generate: " + e);
        }
        return defaultUrl;
    }

    /**
     * The set mixes package names and fingerprints, so trust needs both the caller's package name
     * and its fingerprint to be members; a null or empty set is never trusted.
     */
    public final boolean isTrusted(Set<String> set, String pkgName, String fingerprint) {
        if (set == null || set.isEmpty()) {
            FidoLogger.error(TAG, "isTrusted facets is null,return");
            return false;
        }

        FidoLogger.info(TAG, "isTrusted:" + Arrays.toString(set.toArray()));
        return set.contains(pkgName) && set.contains(fingerprint);
    }

    public boolean validateFacetId() throws Fido2Exception {
        FidoLogger.info(TAG, "validateFacetId: " + configUrl);
        return checkFacetId(configUrl);
    }

    public final boolean checkFacetId(String url) throws Fido2Exception {
        // Cache entries are keyed by the encoded URL plus the fixed sub-key target, so a different
        // configured URL starts with no cached entry.
        String key = encodeString(url);
        String cacheKey = "target";
        Set<String> cache = getCachedSet(key, cacheKey);
        // A cache miss for this caller is not final: the code still fetches the latest list, which
        // lets newly published apps pass.
        if (cache != null && !cache.isEmpty()) {
            if (isTrusted(cache, pkgName, fingerprint)) {
                FidoLogger.info(TAG, "facetId is trusted from cache");
                return true;
            }
        }
        FidoLogger.info(TAG, "request latest");
        checkNetworkConnected();
        String content = requestWithRetry(url);
        List<TrustedFacets.Target> targets = parseTrustedFacets(content);
        for (TrustedFacets.Target target : targets) {
            if (TextUtils.isEmpty(target.package_name)
                    || target.sha256_cert_fingerprints == null
                    || target.sha256_cert_fingerprints.isEmpty()) {
                continue;
            }
            // Each certificate of a target is tested as its own two-element set, so a target
            // listing several fingerprints matches when any one equals the caller's.
            for (String fingerprint : target.sha256_cert_fingerprints) {
                // set[pkgName,fingerprint]
                Set<String> set = new ArraySet<>();
                set.add(target.package_name);
                set.add(fingerprint);
                if (!isTrusted(set, pkgName, this.fingerprint)) {
                    continue;
                }
                // The match is merged into the existing cached set rather than replacing it, so
                // pairs stored earlier for other callers under the same URL stay in the cache.
                if (cache == null) {
                    cache = new ArraySet<>();
                }
                cache.addAll(set);
                putCache(key, cacheKey, cache);
                return true;
            }
        }
        // Reached when no target pairs this package with this fingerprint; this returns false
        // instead of throwing, unlike HTTP or parse failures.
        FidoLogger.warn(TAG, "validateFacetId failed");
        return false;
    }

    @Keep
    public static class MetaDataFacet {
        public String include;

        private MetaDataFacet() {}
    }
}
