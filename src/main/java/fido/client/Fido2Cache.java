/*
 * Persists small FIDO client values through PrefsHelper under fixed keys: a single string under
 * "ble_connected", a JSON-array list of key ids under "local_keyid", a reset flag under
 * "reset_keys" and a device id under "dev_id". All members are static. The key-id methods are
 * synchronized on the class, so the read-append-write in saveLocalCache cannot interleave with
 * another read, append or delete.
 */
package fido.client;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.util.FidoLogger;
import app.util.PrefsHelper;

public abstract class Fido2Cache {
    private static final String TAG = "Fido2Cache";

    public static void saveCache(Context ctx, String result) {
        FidoLogger.info(TAG, "saveCache:" + result);
        PrefsHelper.putString(ctx, "ble_connected", result);
    }

    public static String getCache(Context ctx) {
        String result = PrefsHelper.getString(ctx, "ble_connected", null);
        FidoLogger.info(TAG, "getCache:" + result);
        return result;
    }

    public static void deleteCache(Context ctx) {
        FidoLogger.info(TAG, "deleteCache");
        PrefsHelper.remove(ctx, "ble_connected");
    }

    /**
     * Checks only that the key exists, not what string it holds.
     */
    public static boolean hasCache(Context ctx) {
        boolean contains = PrefsHelper.contains(ctx, "ble_connected");
        FidoLogger.info(TAG, "isCache:" + contains);
        return contains;
    }

    /**
     * Appends without checking for duplicates, so saving "b" over stored ["a"] writes ["a","b"],
     * and saving "a" again writes ["a","b","a"]. A null from the getter starts a fresh list.
     */
    public static synchronized void saveLocalCache(Context ctx, String result) {
        FidoLogger.info(TAG, "saveLocalCache:" + result);
        List<String> keyIds = getLocalCacheKeyIds(ctx);
        if (keyIds == null) {
            keyIds = new ArrayList<>();
        }
        keyIds.add(result);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < keyIds.size(); i++) {
            jsonArray.put(keyIds.get(i));
        }
        PrefsHelper.putString(ctx, "local_keyid", jsonArray.toString());
    }

    public static synchronized List<String> getLocalCacheKeyIds(Context ctx) {
        String keyIds = PrefsHelper.getString(ctx, "local_keyid", null);
        FidoLogger.info(TAG, "getLocalCacheKeyIds:" + keyIds);
        // Returns null when nothing or an empty string is stored, but an empty list when the
        // stored text is not a valid JSON array.
        if (TextUtils.isEmpty(keyIds)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(keyIds);
            for (int i = 0; i < jsonArray.length(); i++) {
                String keyId = jsonArray.optString(i);
                result.add(keyId);
            }
        } catch (JSONException e) {
            FidoLogger.error(TAG, "getLocalCacheKeyIds json parse failed");
        }
        return result;
    }

    public static synchronized void deleteLocalCache(Context ctx) {
        FidoLogger.info(TAG, "deleteLocalCache");
        PrefsHelper.remove(ctx, "local_keyid");
    }

    public static void saveResetFlagCache(Context ctx, String result) {
        FidoLogger.info(TAG, "saveResetFlagCache:" + result);
        PrefsHelper.putString(ctx, "reset_keys", result);
    }

    public static String getResetFlagCache(Context ctx) {
        String result = PrefsHelper.getString(ctx, "reset_keys", null);
        FidoLogger.info(TAG, "getResetFlagCache:" + result);
        return result;
    }

    public static void saveDevIdCache(Context ctx, String result) {
        FidoLogger.info(TAG, "saveDevIdCache:" + result);
        // Null or empty ids are skipped, so the previously stored id stays in place.
        if (!TextUtils.isEmpty(result)) {
            PrefsHelper.putString(ctx, "dev_id", result);
        }
    }

    public static String getDeviceIdCache(Context ctx) {
        String devId = PrefsHelper.getString(ctx, "dev_id", null);
        FidoLogger.info(TAG, "getDeviceIdCache:" + devId);
        return devId;
    }
}
