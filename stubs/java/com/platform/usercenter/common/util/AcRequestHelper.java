// Stand-in for the account SDK's IPC helper (vendor SDK, not on Maven). Requests go to the account
// app's provider (authority com.platform.usercenter.account.ams.provider) through
// ContentResolver.call: extras type, data (JSON), traceId, basicInfo (JSON); the reply carries code,
// msg and data (JSON). Replies kept locally (the auth result, "AuthLocal") live in a private
// preferences file, one entry per key and app id.
package com.platform.usercenter.common.util;

import app.util.FidoLogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.ipc.AuthResponse;
import com.platform.usercenter.account.ams.ipc.IpcRequest;
import com.platform.usercenter.account.ams.ipc.ResponseEnum;

import java.nio.charset.StandardCharsets;

public final class AcRequestHelper {
    public static final String AUTHORITY = "com.platform.usercenter.account.ams.provider";
    public static final String METHOD_IPC = "ams_ipc";
    private static final String SP_NAME = "ac_local_data";
    private static final Gson GSON = new Gson();

    private AcRequestHelper() {
    }

    /**
     * Sends the request and answers the callback on this thread. With saveLocal, a successful
     * reply is kept under "AuthLocal" for the app id of the basic info.
     */
    public static <T> void request(boolean isAuth, Context context, IpcRequest request, AcEnvUtil.BasicInfoBean basicInfo,
                                   Class<T> clazz, String traceId, boolean saveLocal, AcCallback<AcApiResponse<T>> callback) {
        Bundle extras = new Bundle();
        extras.putInt("type", request.getType());
        extras.putString("data", request.getData());
        extras.putString("traceId", traceId != null ? traceId : request.getTraceId());
        extras.putString("basicInfo", GSON.toJson(basicInfo));
        extras.putBoolean("isAuth", isAuth);
        Bundle reply;
        try {
            reply = context.getContentResolver().call(Uri.parse("content://" + AUTHORITY), METHOD_IPC, null, extras);
        } catch (RuntimeException e) {
            FidoLogger.error("AcRequestHelper", "request " + request.getType() + " failed: " + e);
            callback.call(new AcApiResponse<>(ResponseEnum.REMOTE_SERVICE_DEAD.getCode(), ResponseEnum.REMOTE_SERVICE_DEAD.getMsg(), null));
            return;
        }
        if (reply == null) {
            callback.call(new AcApiResponse<>(ResponseEnum.REMOTE_DATA_NULL.getCode(), ResponseEnum.REMOTE_DATA_NULL.getMsg(), null));
            return;
        }
        int code = reply.getInt("code", ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.getCode());
        String json = reply.getString("data");
        T data = TextUtils.isEmpty(json) ? null : GSON.fromJson(json, clazz);
        if (saveLocal && data != null && code == ResponseEnum.SUCCESS.getCode()) {
            saveLocalData(context, "AuthLocal", basicInfo.bizAppId, data);
        }
        callback.call(new AcApiResponse<>(code, reply.getString("msg"), data));
    }

    public static <T> T getLocalData(Context context, String key, String appId, Class<T> clazz) {
        String json = prefs(context).getString(key + "_" + appId, null);
        return json == null ? null : GSON.fromJson(json, clazz);
    }

    public static void saveLocalData(Context context, String key, String appId, Object data) {
        prefs(context).edit().putString(key + "_" + appId, GSON.toJson(data)).apply();
    }

    public static void clearLocalData(Context context, String key, String appId) {
        prefs(context).edit().remove(key + "_" + appId).apply();
    }

    public static void clearLocalData(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** The id token is base64url JSON that names the account id ("id"). */
    public static boolean isTokenParsable(AuthResponse auth) {
        return parseId(auth) != null;
    }

    /** Sets the id from the id token on the response and keeps the response as "AuthLocal". */
    public static void parseAndSaveId(Context context, AuthResponse auth, String appId) {
        String id = parseId(auth);
        if (id != null) {
            auth.setId(id);
            saveLocalData(context, "AuthLocal", appId, auth);
        }
    }

    private static String parseId(AuthResponse auth) {
        if (auth == null || TextUtils.isEmpty(auth.getIdToken())) {
            return null;
        }
        try {
            byte[] raw = Base64.decode(auth.getIdToken(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JsonObject payload = GSON.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
            return payload != null && payload.has("id") ? payload.get("id").getAsString() : null;
        } catch (RuntimeException e) {
            FidoLogger.error("AcRequestHelper", "parse id token failed: " + e);
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
