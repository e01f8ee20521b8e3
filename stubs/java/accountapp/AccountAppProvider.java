// Stand-in for the system account app on the other end of the account SDK's IPC (its provider
// com.platform.usercenter.account.ams.provider). The signed-in account comes from settings (system
// properties): account.app.ssoid (unset: no account signed in), account.app.userName,
// account.app.accountName. It answers ContentResolver.call:
//   "ams_login_status": status 1 signed in, 2 signed out;
//   "ams_ipc" by extras type: -1001 auth (tokens for the account), -1002 profile, -1004 save ticket,
//   -1005 sign in by the saved ticket, -1006 encrypt the device guid.
// Reply: code (0 ok, 3000 unknown request, 3001 not signed in, 3004 no ticket), msg, data (JSON).
package accountapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AccountAppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.platform.usercenter.account.ams.provider";
    public static final int OK = 0;
    public static final int UNKNOWN_REQUEST = 3000;
    public static final int NOT_SIGNED_IN = 3001;
    public static final int NO_TICKET = 3004;

    private final String deviceId = UUID.randomUUID().toString();
    private final String guid = UUID.randomUUID().toString();
    private String ticket;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        String ssoid = System.getProperty("account.app.ssoid");
        if ("ams_login_status".equals(method)) {
            Bundle reply = new Bundle();
            reply.putInt("status", ssoid != null ? 1 : 2);
            return reply;
        }
        if (!"ams_ipc".equals(method) || extras == null) {
            return reply(UNKNOWN_REQUEST, "unknown method " + method, null);
        }
        int type = extras.getInt("type");
        switch (type) {
            case -1001:
            case -1005:
                if (ssoid == null) {
                    return reply(NOT_SIGNED_IN, "no account signed in", null);
                }
                if (type == -1005 && ticket == null) {
                    return reply(NO_TICKET, "no ticket saved", null);
                }
                return reply(OK, "success", auth(ssoid));
            case -1002:
                if (ssoid == null) {
                    return reply(NOT_SIGNED_IN, "no account signed in", null);
                }
                JsonObject profile = new JsonObject();
                profile.addProperty("ssoid", ssoid);
                profile.addProperty("userName", System.getProperty("account.app.userName", ""));
                profile.addProperty("accountName", System.getProperty("account.app.accountName", ""));
                profile.addProperty("avatar", "");
                return reply(OK, "success", profile);
            case -1004:
                String data = extras.getString("data");
                JsonObject body = data == null ? null : JsonParser.parseString(data).getAsJsonObject();
                if (body == null || !body.has("ticket")) {
                    return reply(NO_TICKET, "no ticket given", null);
                }
                ticket = body.get("ticket").getAsString();
                return reply(OK, "success", new JsonObject());
            case -1006:
                JsonObject guidReply = new JsonObject();
                guidReply.addProperty("encryptGuid", sha256Hex(guid));
                return reply(OK, "success", guidReply);
            default:
                return reply(UNKNOWN_REQUEST, "unknown request type " + type, null);
        }
    }

    private JsonObject auth(String ssoid) {
        long now = System.currentTimeMillis();
        JsonObject idToken = new JsonObject();
        idToken.addProperty("id", ssoid);
        JsonObject auth = new JsonObject();
        auth.addProperty("accessToken", UUID.randomUUID().toString());
        auth.addProperty("refreshToken", UUID.randomUUID().toString());
        auth.addProperty("idToken", Base64.encodeToString(idToken.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        auth.addProperty("deviceId", deviceId);
        auth.addProperty("brand", android.os.Build.BRAND);
        auth.addProperty("country", "");
        auth.addProperty("accessTokenExp", now + 3600_000L);
        auth.addProperty("accessTokenRfAdv", 300L);
        auth.addProperty("refreshTokenExp", now + 30 * 24 * 3600_000L);
        auth.addProperty("refreshTokenRfAdv", 24 * 3600L);
        return auth;
    }

    private static Bundle reply(int code, String msg, JsonObject data) {
        Bundle reply = new Bundle();
        reply.putInt("code", code);
        reply.putString("msg", msg);
        if (data != null) {
            reply.putString("data", data.toString());
        }
        return reply;
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
