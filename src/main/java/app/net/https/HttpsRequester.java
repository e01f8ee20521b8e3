/*
 * Runs HTTPS GET requests whose connection setup, header checks and non-5xx error handling come
 * from subclasses. It also caches string sets in SharedPreferences until an Expires time taken
 * from a successful response. requestWithRetry resets the attempt counter and calls
 * requestInternal, which calls itself again on 5xx replies. responseCode, expiresHeader and
 * retryCount are instance state kept between calls, so putCache uses the Expires value left by the
 * most recent successful request. Failures other than Fido2Exception are wrapped as SECURITY_ERR.
 */
package app.net.https;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.param.client.ClientStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import app.util.CryptoUtil;
import app.util.FidoLogger;

public abstract class HttpsRequester {

    /**
     * 5000 ms, used as both the connect and the read timeout.
     */
    public static final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(5);

    /**
     * Raw Expires value from a 200 response. A later 200 without Expires leaves the earlier value
     * in place.
     */
    public String expiresHeader;

    public int responseCode;

    /**
     * Counts attempts within one requestWithRetry chain, including attempts made on 5xx replies.
     */
    public int retryCount = 0;

    public final String pkgName;
    public final String rpId;
    public final Context context;
    public String configUrl;

    public final String fingerprint;

    public HttpsRequester(Context context, String rpId, String pkgName, String fingerprint) {
        this.context = context;
        this.rpId = rpId;
        this.pkgName = pkgName;
        this.fingerprint = fingerprint;
    }

    public void checkNetworkConnected() throws Fido2Exception {
        ConnectivityManager connectivityMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        // A missing active network and a network that is present but not connected both fail with
        // NETWORK_ERR.
        if (networkInfo == null || !networkInfo.isConnected()) {
            String message = "Network not connected";
            FidoLogger.error("Client", message);
            throw new Fido2Exception(ClientStatus.NETWORK_ERR, message);
        }
    }

    /**
     * Called after the method, timeouts and redirect policy are set and before the response code
     * is read, so subclasses can add request headers.
     */
    public abstract void prepareConnection(String url, HttpsURLConnection connection);

    public final String encodeString(String str) {
        try {
            // Unpadded base64url MD5 (CryptoUtil.md5Base64Url) of the string's default-charset
            // bytes; if hashing throws, the input is returned unchanged.
            return CryptoUtil.md5Base64Url(str.getBytes());
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Returns null when the stored "time" expiry has passed, the key is missing or the set is
     * empty. A cache never written has time 0, so it always misses.
     */
    public final Set getCachedSet(String cacheName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
        long cacheExpiredTime = prefs.getLong("time", 0);
        Set<String> cachedSet = prefs.getStringSet(key, null);

        if (new Date().getTime() > cacheExpiredTime || cachedSet == null || cachedSet.isEmpty()) {
            FidoLogger.warn("Client", "getCache failed by time expired or content is empty");
            return null;
        }
        return cachedSet;
    }

    /**
     * One "time" entry serves every key in the file, so storing any key also moves the expiry of
     * the others.
     */
    public final void putCache(String cacheName, String key, Set value) {
        long cacheExpiredTime = parseExpiresTime();
        // No Expires header, or one that cannot be parsed, gives 0, and then the whole preferences
        // file is deleted instead of written.
        if (cacheExpiredTime <= 0) {
            FidoLogger.warn("Client", "setCache clear");
            context.deleteSharedPreferences(cacheName);
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("time", cacheExpiredTime);
        editor.putStringSet(key, value);
        // apply() writes in the background, so the write is not confirmed when this method
        // returns.
        editor.apply();
    }

    public abstract void onSuccessHeaders(String url, Map headers) throws Fido2Exception;

    public abstract String onErrorResponse(String url, int responseCode, Map headers) throws Fido2Exception;

    /**
     * Parses the HTTP-date form with Locale.US so day and month names parse whatever the device
     * locale. Returns 0 when the header is empty or unparsable.
     */
    public long parseExpiresTime() {
        if (!TextUtils.isEmpty(expiresHeader)) {
            try {
                SimpleDateFormat dateSdf = new SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                Date date = dateSdf.parse(expiresHeader);
                if (date != null) {
                    return date.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * The key is matched ignoring case, and the last value is returned lowercased. With key
     * "content-type" and values ["a", "B"], the result is "b". An empty map, an empty value list
     * or a missing key throws SECURITY_ERR.
     */
    public String getHeaderValue(String url, Map headers, String key) throws Fido2Exception {
        if (headers == null || headers.isEmpty()) {
            throw new Fido2Exception(ClientStatus.SECURITY_ERR,
                    "the header is empty, url=" + url);
        }

        Set<Map.Entry<String, List<String>>> entrySet = headers.entrySet();
        for (Map.Entry<String, List<String>> entry : entrySet) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                List<String> valueList = entry.getValue();
                if (valueList == null || valueList.isEmpty()) {
                    throw new Fido2Exception(ClientStatus.SECURITY_ERR,
                            "valueList of " + key + " is empty, url=" + url);
                }
                return valueList.get(valueList.size() - 1).toLowerCase();
            }
        }
        throw new Fido2Exception(ClientStatus.SECURITY_ERR,
                "key of " + key + " is empty, url=" + url);
    }

    public final String requestWithRetry(String requestUrl) throws Fido2Exception {
        // Without this reset, attempts from an earlier request would count against this one.
        retryCount = 0;
        return requestInternal(requestUrl);
    }

    public final String requestInternal(String requestUrl) throws Fido2Exception {
        String returnStr = null;
        FidoLogger.info("Client", "sendHttpsRequestExt");
        // Pre-increment gives 1 on the first call and 2 on the second, and the third throws. So at
        // most two connections are made, and the message carries the last responseCode.
        if (++retryCount >= 3) {
            throw new Fido2Exception(ClientStatus.SECURITY_ERR,
                    "Https too much retry,respCode=" + responseCode + ",url=" + requestUrl);
        }
        HttpsURLConnection urlConnection = null;
        BufferedReader in = null;
        try {
            URL url = new URL(requestUrl);
            // Only https URLs get past this check, which also lets the cast to HttpsURLConnection
            // below succeed.
            if (!TextUtils.equals("https", url.getProtocol())) {
                String message = "Protocol not supported,url=" + requestUrl;
                throw new Fido2Exception(ClientStatus.SECURITY_ERR, message);
            }

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setReadTimeout(timeoutMillis);
            // Redirects are not followed, so a 3xx reply goes to onErrorResponse.
            urlConnection.setInstanceFollowRedirects(false);

            prepareConnection(requestUrl, urlConnection);

            responseCode = urlConnection.getResponseCode();
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            FidoLogger.info("Client", "response code: " + responseCode);

            if (responseCode == 200) {
                // The subclass can reject the reply by throwing before the body is read.
                onSuccessHeaders(requestUrl, headerFields);

                in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));

                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line body is joined with no
                // newlines.
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
                // With the "\\A" delimiter the whole text is one token, and an empty body makes
                // hasNext false.
                Scanner scanner = new Scanner(builder.toString()).useDelimiter("\\A");
                if (scanner.hasNext()) {
                    returnStr = scanner.next();
                }
                scanner.close();

                if (TextUtils.isEmpty(returnStr)) {
                    String message = "Https response content is empty,url=" + requestUrl;
                    throw new Fido2Exception(ClientStatus.SECURITY_ERR, message);
                }

                // Only the first Expires value is kept, and only when the key matches "Expires" in
                // this map.
                if (headerFields != null && headerFields.containsKey("Expires")) {
                    List<String> expiresValues = headerFields.get("Expires");
                    if (expiresValues != null && !expiresValues.isEmpty()) {
                        expiresHeader = expiresValues.get(0);
                    }
                }
            } else if (responseCode >= 500 && responseCode < 600) {
                // Trace: the first attempt gets 503 with retryCount 1, the second gets 503 with
                // retryCount 2, and the third call throws with respCode=503.
                returnStr = requestInternal(requestUrl);
            } else {
                // Other codes, such as 3xx and 4xx, are left to the subclass, which may return a
                // body or throw.
                returnStr = onErrorResponse(requestUrl, responseCode, headerFields);
            }
        } catch (Fido2Exception e) {
            // Rethrown as is, so its status is not rewritten as SECURITY_ERR.
            throw e;
        } catch (Exception e) {
            throw new Fido2Exception(ClientStatus.SECURITY_ERR,
                    "Https exception: " + e + ",url=" + requestUrl);
        } finally {
            // Runs on every path, including the nested calls on 5xx. The connection is closed
            // before the reader, and errors from closing the reader are ignored.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return returnStr;
    }
}
