/*
 * Holds one shared Gson instance for JSON serialisation and guarded parsing. fromJson screens text
 * with a loose brace test and returns null, after logging, when the text fails the test or Gson
 * throws.
 */
package app.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class GsonUtil {
    public static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> classofT) {
        if (!isValidJson(json)) {
            FidoLogger.error("GsonUtil", "not a valid json data:" + json);
            return null;
        }
        try {
            return gson.fromJson(json, classofT);
        } catch (Exception e) {
            FidoLogger.error("GsonUtil", "err:" + e.getMessage());
            return null;
        }
    }

    public static boolean isValidJson(String json) {
        // Only checks that both braces appear somewhere, so "[1,2]" is rejected, while "x{y}"
        // passes here and then fails inside Gson.
        return !TextUtils.isEmpty(json) && json.contains("{") && json.contains("}");
    }
}
