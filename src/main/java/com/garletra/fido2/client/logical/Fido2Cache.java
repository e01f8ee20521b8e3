package com.garletra.fido2.client.logical;

import android.content.Context;

import com.garletra.fido2.utils.Logger;
import com.garletra.fido2.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Fido2Cache {
    private static final String TAG = "Fido2Cache";

    private static final String CACHE_KEY = "ble_connected";

    public static String getBleCache(Context ctx) {
        String cache = SpUtils.getString(ctx, CACHE_KEY, null);
        Logger.d(TAG, "getCache:" + cache);
        return cache;
    }

    public static boolean isBleCache(Context ctx) {
        boolean isCache = SpUtils.isContain(ctx, CACHE_KEY);
        Logger.d(TAG, "isCache:" + isCache);
        return isCache;
    }

    public static void saveBleCache(Context ctx, String cache) {
        Logger.d(TAG, "saveCache:" + cache);
        SpUtils.putString(ctx, CACHE_KEY, cache);
    }

    public static void deleteBleCache(Context ctx) {
        Logger.d(TAG, "deleteCache");
        SpUtils.delete(ctx, CACHE_KEY);
    }


    private static final String CACHE_LOCAL_KEYID = "local_keyid";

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

    public static void saveLocalCache(Context ctx, String keyId) {
        Logger.d(TAG, "saveCache:" + keyId);
        saveLocakCacheKeyId(ctx, keyId);
    }

    public static void deleteLocalCache(Context ctx) {
        Logger.d(TAG, "deleteCache");
        SpUtils.delete(ctx, CACHE_LOCAL_KEYID);
    }


    private static List<String> getLocalCacheKeyIds(Context ctx) {
        List<String> result = new ArrayList<>();
        String localCache = SpUtils.getString(ctx, CACHE_LOCAL_KEYID, null);
        Logger.d(TAG, "localCache:" + localCache);
        if (localCache == null)
            return result;
        try {
            JSONArray keyIdsJson = new JSONArray(localCache);
            for (int i = 0; i < keyIdsJson.length(); i++) {
                result.add(keyIdsJson.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, "getLocalCacheKeyIds json parse failed");
        }
        return result;
    }

    private static void saveLocakCacheKeyId(Context ctx, String keyId) {
        List<String> array = getLocalCacheKeyIds(ctx);
        array.add(keyId);
        JSONArray arrayJson = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            arrayJson.put(array.get(i));
        }
        String newCache = arrayJson.toString();
        SpUtils.putString(ctx, CACHE_LOCAL_KEYID, newCache);
    }
}
