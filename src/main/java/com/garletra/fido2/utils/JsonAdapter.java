package com.garletra.fido2.utils;

/**
 * Null-guarding entry points over Json. A null object or string returns null before any conversion
 * starts.
 */
public class JsonAdapter {

    private static final String TAG = "JsonAdapter";

    /**
     * 对象转字符串
     *
     * @param object 对象
     * @return 返回字符串
     */
    public static String toJson(Object object) {
        if (object == null) {
            return null;
        }
        return Json.toJson(object);
    }

    /**
     * 字符串转对象
     *
     * @param json 字符串
     * @param clz  类
     * @param <T>  <T>
     * @return 返回对象
     */
    public static <T> T fromJson(String json, Class<T> clz) {
        if (json == null) {
            return null;
        }
        return Json.fromJson(json, clz);
    }

}
