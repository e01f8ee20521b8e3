/*
 * Null-guarding entry points over JsonHelper: null input returns null without reaching the helper;
 * any other input is forwarded.
 */
package app.util;

public abstract class JsonConverter {
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        return (T) JsonHelper.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        return JsonHelper.toJson(obj);
    }
}
