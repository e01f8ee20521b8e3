package app.util;

/**
 * Null in gives null out, without reaching JsonHelper.
 */
public abstract class JsonConverter {
    public static Object fromJson(String json, Class type) {
        if (json == null) {
            return null;
        }
        return JsonHelper.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        return JsonHelper.toJson(obj);
    }
}
