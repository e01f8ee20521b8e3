/*
 * Static helpers that persist two values in app preferences through PrefsHelper. One is an opaque
 * BLE string under "ble_connected". The other is a JSON array of local key IDs under
 * "local_keyid". Key IDs are re-read and parsed from preferences on every query. A save reads the
 * list, appends the new ID and writes the whole array back.
 */
package com.garletra.fido2.client.logical;

import android.content.Context;

import app.util.FidoLogger;
import app.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Fido2Cache {
    private static final String TAG = "Fido2Cache";

    private static final String CACHE_KEY = "ble_connected";

    public static String getBleCache(Context ctx) {
        String cache = PrefsHelper.getString(ctx, CACHE_KEY, null);
        FidoLogger.debug(TAG, "getCache:" + cache);
        return cache;
    }

    /**
     * True whenever the key exists, whatever string is stored.
     */
    public static boolean isBleCache(Context ctx) {
        boolean isCache = PrefsHelper.contains(ctx, CACHE_KEY);
        FidoLogger.debug(TAG, "isCache:" + isCache);
        return isCache;
    }

    public static void saveBleCache(Context ctx, String cache) {
        FidoLogger.debug(TAG, "saveCache:" + cache);
        PrefsHelper.putString(ctx, CACHE_KEY, cache);
    }

    public static void deleteBleCache(Context ctx) {
        FidoLogger.debug(TAG, "deleteCache");
        PrefsHelper.remove(ctx, CACHE_KEY);
    }


    private static final String CACHE_LOCAL_KEYID = "local_keyid";

    /**
     * Loads the list from preferences on each call. A parse failure yields an empty list, so both
     * questions answer false.
     */
    public static boolean isLocalCache(Context ctx, String keyId) {
        List<String> localKeyIds = getLocalCacheKeyIds(ctx);
        if (keyId == null) {
            //询问有没有
            return localKeyIds.size() > 0;
        } else {
            //询问有没有这个keyid
            return localKeyIds.contains(keyId);
        }
    }

    /**
     * Nothing is deduplicated: saving the same ID twice stores it twice.
     */
    public static void saveLocalCache(Context ctx, String keyId) {
        FidoLogger.debug(TAG, "saveCache:" + keyId);
        saveLocalCacheKeyId(ctx, keyId);
    }

    public static void deleteLocalCache(Context ctx) {
        FidoLogger.debug(TAG, "deleteCache");
        PrefsHelper.remove(ctx, CACHE_LOCAL_KEYID);
    }


    private static List<String> getLocalCacheKeyIds(Context ctx) {
        List<String> result = new ArrayList<>();
        String localCache = PrefsHelper.getString(ctx, CACHE_LOCAL_KEYID, null);
        FidoLogger.debug(TAG, "localCache:" + localCache);
        // A missing entry yields an empty list. Malformed JSON fails in the JSONArray constructor,
        // so the list is also empty.
        if (localCache == null)
            return result;
        try {
            JSONArray keyIdsJson = new JSONArray(localCache);
            for (int i = 0; i < keyIdsJson.length(); i++) {
                result.add(keyIdsJson.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FidoLogger.error(TAG, "getLocalCacheKeyIds json parse failed");
        }
        return result;
    }

    private static void saveLocalCacheKeyId(Context ctx, String keyId) {
        List<String> array = getLocalCacheKeyIds(ctx);
        // Stored ["a"] plus "b" is written back as ["a","b"]. Unparseable stored text is replaced
        // by a one-element array.
        array.add(keyId);
        JSONArray arrayJson = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            arrayJson.put(array.get(i));
        }
        PrefsHelper.putString(ctx, CACHE_LOCAL_KEYID, arrayJson.toString());
    }
}
