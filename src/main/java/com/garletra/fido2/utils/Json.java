/*
 * Converts between Java objects and JSON text by reflection over the org.json types. toJson runs
 * wrap, which turns collections and arrays into JSONArray, maps and other objects into JSONObject
 * (through wrapObj over the fields that extractFields finds), and keeps boxed primitives, strings
 * and enum names as values; the text then passes through replaceQuotation. fromJson reads the
 * first value with a JSONTokener and hands it to unWrapObj, unWrapArray or unWrapPrimitive. These
 * call one another and unWrapMap and unWrapCollection by recursion, guided by the declared class
 * and generic arguments of each field, with newObj and newArray building the targets. Caught
 * failures are printed or logged and yield null or leave a field unset.
 */
package com.garletra.fido2.utils;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Json {

    private static final String TAG = "Json";

    /**
     * Only values that wrap to a JSONObject or JSONArray give text. A String, number, boolean or
     * enum name comes back from wrap as a plain value and gives null here, as do a failed wrap and
     * a null argument (wrapped to JSONObject.NULL). For example, toJson(5) returns null while
     * toJson(new int[]{5}) returns [5].
     */
    public static String toJson(Object obj) {
        Log.d(TAG, "toJson");
        Object jsonObj = wrap(obj);
        // wrap returns null only when it caught an exception or when a map had no usable entries.
        if(jsonObj == null){
            return null;
        }
        if(jsonObj instanceof JSONObject) {
            return replaceQuotation(jsonObj.toString());
        }else if(jsonObj instanceof JSONArray){
            return replaceQuotation(jsonObj.toString());
        }else {
            return null;
        }
    }

    /**
     * Undoes the slash escapes that JSONObject.toString adds. For example, the value a/b is
     * written as "a\/b" and comes back as "a/b".
     */
    private static String replaceQuotation(String str) {
        Log.d(TAG, "replaceQuotation start:" + str);
        // A null or empty string is returned unchanged.
        if (!TextUtils.isEmpty(str)) {
            str = str.replace("\\/", "/");
            Log.d(TAG, "replaceQuotation finish:" + str);
        }
        return str;
    }

    /**
     * Builds a JSONObject keyed by field name from every field on the object's class and its
     * superclasses, private and static ones included, except synthetic fields, serialVersionUID
     * and names containing shadow$. Null field values are skipped rather than written as JSON
     * null, and each other value goes through wrap, so nested objects recurse into this method.
     */
    private static JSONObject wrapObj(Object obj) {
        Log.d(TAG, "wrapObj");

        JSONObject json = new JSONObject();
        List<Field> fields = extractFields(obj.getClass());
        for (Field field : fields) {
            String fieldName = field.getName();
            if(field.isSynthetic()){
                Log.d(TAG, "field synthetic:" + fieldName);
                continue;
            }
            if("serialVersionUID".equals(fieldName)){
                Log.d(TAG, "field serialVersionUID:" + fieldName);
                continue;
            }
            if(fieldName.contains("shadow$")){
                Log.d(TAG, "filed is shadow:" + fieldName);
                continue;
            }
            Log.d(TAG, "field:" + fieldName);
            boolean oldAccessible = field.isAccessible();
            // Private fields can only be read with access forced on; the earlier flag is put back
            // at the end of the loop body, which runs even after a caught exception.
            field.setAccessible(true);
            try {
                Object itemObj = field.get(obj);
                if(itemObj != null){
                    // When a subclass and a superclass declare fields with the same name,
                    // extractFields lists the subclass field first, so the later put of the
                    // superclass value replaces it under that key.
                    json.put(fieldName, wrap(itemObj));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            field.setAccessible(oldAccessible);
        }
        return json;
    }

    /**
     * Maps a Java value onto the types org.json can store. The order of the tests matters: JSON
     * types pass through first, then collections and arrays, then maps, then boxed primitives and
     * strings, then enums, and any other class goes to wrapObj. Null becomes JSONObject.NULL,
     * which toJson turns away at top level but which is kept as an element inside arrays. Any
     * exception thrown while converting makes the whole result null.
     */
    private static Object wrap(final Object object) {
        if (object == null) {
            return JSONObject.NULL;
        }
        // class JSONArray JSONObject  or class that equals JSONObject.NULL
        if (object instanceof JSONArray || object instanceof JSONObject) {
            return object;
        }
        // Matches JSONObject.NULL itself, which must pass through rather than reach wrapObj.
        if (object.equals(JSONObject.NULL)) {
            return object;
        }

        JSONObject result = null;
        try {
            if (object instanceof Collection) {
                JSONArray arr = new JSONArray();
                Collection collection = (Collection) object;
                // Elements are wrapped one by one, so a null element is stored as JSONObject.NULL;
                // a list of "a" and null gives ["a",null].
                for (Object item : collection) {
                    arr.put(wrap(item));
                }

                return arr;
            } else if (object.getClass().isArray()){
                JSONArray arr = new JSONArray();
                // Array.get boxes primitive elements, so an int[] {1, 2} yields Integer values and
                // the text [1,2].
                int length = Array.getLength(object);
                for (int i = 0; i < length; i++) {
                    arr.put(wrap(Array.get(object, i)));
                }
                return arr;
            } else if (object instanceof Map) {
                JSONObject map = new JSONObject();
                Map<?, ?> contentsTyped = (Map) object;
                for (Map.Entry<?, ?> entry : contentsTyped.entrySet()) {
                    // The cast needs String keys; a map with Integer keys throws
                    // ClassCastException, which the catch below turns into a null result for the
                    // whole map.
                    String name = (String) entry.getKey();
                    if(name == null){
                        Log.e(TAG, "key == null");
                        continue;
                    }
                    map.put(name, wrap(entry.getValue()));
                }

                // result is still null at this point, so a map with no usable entries wraps to
                // null rather than to an empty object, and toJson then returns null for it.
                return (map.length() > 0 ? map : result);
            } else if (object instanceof Boolean
                    || object instanceof Byte
                    || object instanceof Character
                    || object instanceof Double
                    || object instanceof Float
                    || object instanceof Integer
                    || object instanceof Long
                    || object instanceof Short
                    || object instanceof String) {
                // These are stored as they are and written by JSONObject itself.
                return object;
            } else if (object.getClass().isEnum()) {
                Enum tmp = (Enum) object;
                // Enums are written by constant name and read back by unWrapPrimitive through
                // Enum.valueOf.
                return tmp.name();
            } else {
                return wrapObj(object);
            }
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null for empty text, for a JSON null, and when the first value cannot be read or
     * converted to type.
     */
    public static <T> T fromJson(String json, Class<T> type){
        Log.d(TAG, "fromJson:" + json + " type:" + type);
        return unWrap(json, type);
    }

    // json can be primitive
    @SuppressWarnings("unchecked")
    private static <T> T unWrap(String json, Class<T> type) {
        Log.d(TAG, "unWrap");
        // Null and "" both stop here before the tokener is built.
        if (TextUtils.isEmpty(json)) {
            Log.d(TAG, "unWrap jsonStr empty");
            return null;
        }
        JSONTokener tokener = new JSONTokener(json);
        // Every branch after a successful read returns, so only the first top-level value is used
        // and any text after it is ignored.
        while(tokener.more()) {
            Object object = null;
            try {
                //null true false 123 'char' "str" 123.45
                object = tokener.nextValue();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (object == null) {
                // a failed read may leave the tokener in place, so stop here
                Log.e(TAG, "nextValue failed");
                break;
            } else if (object == null || object == JSONObject.NULL) {
                // A JSON null literal gives null whatever type was asked for.
                return null;
            } else if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)object;
                return unWrapObj(jsonObject, type);
            } else if (object instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) object;
                // A top-level array converts only to a Java array class; asking for a List class
                // yields null because unWrapArray rejects non-array types.
                return (T) unWrapArray(jsonArray, type);
            } else {
                // For example, fromJson("42", Integer.class) gives 42, and a quoted constant name
                // with an enum class gives that constant.
                return (T) unWrapPrimitive(object, type);
            }
        }
        return null;
    }

    /**
     * Creates an instance with newObj and fills each field that has a key of the same name,
     * choosing the converter from the field's declared class and the kind of JSON value. Fields
     * whose key is absent keep what the constructor set. A key that is present but cannot be
     * converted gives value null: a reference field is then set to null, while a primitive field
     * rejects null in field.set and keeps its value.
     */
    private static <T> T unWrapObj(JSONObject jsonObject, Class<T> type) {
        Log.d(TAG, "unWrapObj type:"+ type);
        if(type.isArray()) {
            Log.e(TAG, "unWrapObj , it is array , not object");
            return null;
        }
        if(jsonObject == null) {
            Log.e(TAG, "unWrapObj , jsonObject is null");
            return null;
        }
        T object = (T) newObj(type);
        if(object == null){
            Log.e(TAG, "unWrapObj , can't found suitable construct");
            return null;
        }
        // The list includes superclass and static fields, so a matching key sets those as well.
        List<Field> fields = extractFields(type);
        Iterator<Field> iterator = fields.iterator();
        Field field;
        while (iterator.hasNext()) {
            field = iterator.next();
            String name = field.getName();
            Log.d(TAG, "unWrapObj fieldName:"+name);
            Type fieldType = field.getType();
            Log.d(TAG, "unWrapObj fieldType:"+fieldType);
            Object jsonFieldObject = jsonObject.opt(name);
            // opt gives null only for a missing key; a JSON null arrives as JSONObject.NULL, goes
            // to unWrapPrimitive, converts to null and clears a reference field.
            if (jsonFieldObject == null) {
                Log.d(TAG, "unWrapObj null array");
                continue;
            }
            boolean oldAccessible = field.isAccessible();
            field.setAccessible(true);
            Object value = null;
            if (jsonFieldObject instanceof JSONObject) {
                Log.d(TAG, "unWrapObj JSONObject");
                JSONObject jsonFieldJSONObject = (JSONObject)jsonFieldObject;
                if(Map.class.isAssignableFrom((Class<?>) fieldType)){
                    Log.d(TAG, "unWrapObj JSONObject is map");
                    // Map<String, T> map;
                    ParameterizedType pt = (ParameterizedType) field.getGenericType();
                    Type[] genericTypes = pt.getActualTypeArguments();
                    value = unWrapMap(jsonFieldJSONObject, (Class<T>) fieldType, (Class<T>) genericTypes[1]);
                }else if(Object.class.isAssignableFrom((Class<?>) fieldType)){
                    Log.d(TAG, "unWrapObj JSONObject is obj");
                    value = unWrapObj(jsonFieldJSONObject, (Class<T>) fieldType);
                }
            } else if(jsonFieldObject instanceof JSONArray) {
                Log.d(TAG, "unWrapObj JSONArray");
                JSONArray jsonFieldJSONArray = (JSONArray)jsonFieldObject;
                // Array fields are tried before collections; a JSON array aimed at any other field
                // type leaves value null.
                if(((Class<?>) fieldType).isArray()){
                    Log.d(TAG, "unWrapObj isarray");
                    value = unWrapArray(jsonFieldJSONArray, (Class<T>) fieldType);
                }else if(Collection.class.isAssignableFrom((Class<?>) fieldType)){
                    Log.d(TAG, "unWrapObj collections");
                    ParameterizedType pt = (ParameterizedType) field.getGenericType();
                    // Like the map case, this needs a declared type argument that is a plain
                    // class, as in List<Foo>, which gives Foo as the element class.
                    value = unWrapCollection(jsonFieldJSONArray, (Class<T>) fieldType, (Class<T>) pt.getActualTypeArguments()[0]);
                }
            }else{
                Log.d(TAG, "unWrapObj primitive");
                value = unWrapPrimitive(jsonFieldObject, (Class<T>) fieldType);
            }
            try {
                // Setting null on a primitive field, or a value of the wrong class, throws
                // IllegalArgumentException, which is caught so the remaining fields are still
                // filled.
                field.set(object, value);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            field.setAccessible(oldAccessible);
        }
        return object;
    }

    /**
     * Builds a map from every key of the JSONObject, converting each value toward valueType. A
     * concrete Map class is created through newObj; an interface such as Map itself keeps the
     * HashMap. When valueType is null, as in every call except the one from unWrapObj, values are
     * converted as Object: strings, numbers and booleans keep their kind, nested JSON objects
     * become bare Object instances, and nested arrays become null because Object is neither an
     * array nor a Collection.
     */
    private static Map unWrapMap(JSONObject jsonObject, Class type, Class valueType){
        Log.d(TAG, "unWrapMap type:"+type + " valueType:"+valueType);
        if(jsonObject == null) {
            Log.e(TAG, "jsonObject is null");
            return null;
        }
        if(valueType == null){
            valueType = Object.class;
        }
        Map<String, Object> map = new HashMap<>();
        if(type != null && Map.class.isAssignableFrom(type) && !type.isInterface()){
            map = (Map<String, Object>)newObj(type);
        }
        Iterator<String> iterator = jsonObject.keys();
        while(iterator.hasNext()) {
            Object tmpKeyObj = iterator.next();
            if(tmpKeyObj == null){
                Log.e(TAG, "key is null");
                continue;
            }
            if(!(tmpKeyObj instanceof String)){
                Log.e(TAG, "key is not string:" + tmpKeyObj.getClass());
                continue;
            }
            String tmpKeyStr = (String)tmpKeyObj;
            Object tmpValueObj = jsonObject.opt(tmpKeyStr);
            Object value = null;
            if (tmpValueObj instanceof JSONObject) {
                Log.e(TAG, "unWrapMap value is object");
                JSONObject tmpValueJSONObject = (JSONObject)tmpValueObj;
                if(Map.class.isAssignableFrom(valueType)){
                    value = unWrapMap(tmpValueJSONObject, valueType, null);
                }else if(Object.class.isAssignableFrom(valueType)){
                    value = unWrapObj(tmpValueJSONObject, valueType);
                }
            } else if(tmpValueObj instanceof JSONArray) {
                Log.e(TAG, "unWrapMap value is array");
                JSONArray tmpValueJSONArray = (JSONArray)tmpValueObj;
                if(valueType.isArray()){
                    value = unWrapArray(tmpValueJSONArray, valueType);
                }else if(Collection.class.isAssignableFrom(valueType)){
                    value = unWrapCollection(tmpValueJSONArray, valueType, null);
                }
            }else{
                Log.e(TAG, "unWrapMap value primitive");
                value = unWrapPrimitive(tmpValueObj, valueType);
                Log.d(TAG, "unWrapMap primitive value:"+value);
            }
            // JSON null values, and values that could not be converted, are stored under their key
            // as null.
            map.put(tmpKeyStr, value);
        }
        return map;
    }

    /**
     * Converts a JSONArray into a new Java array of type's component class with the same length,
     * converting each element the way unWrapObj converts a field. Elements that convert to null
     * are skipped, so their slots keep the array default of null, 0 or false; for example [1, "x",
     * 3] read as int[] gives {1, 0, 3}.
     */
    private static Object unWrapArray(JSONArray jsonArray, Class type) {
        Log.d(TAG, "unWrapArray type:"+type);
        if(type == null){
            Log.e(TAG, "unWrapArray type is null");
            return null;
        }
        // A non-array type gives null, whereas a null or empty JSON array gives an empty array of
        // the component class.
        if(!type.isArray()) {
            Log.e(TAG, "unWrapArray it is array , not object");
            return null;
        }

        Class componentType = type.getComponentType();
        Log.d(TAG, "unWrapArray componentType:"+componentType);
        if(jsonArray == null) {
            Log.e(TAG, "array is null");
            return newArray(componentType, 0);
        }
        if(jsonArray.length() == 0){
            Log.e(TAG, "array length is 0");
            return newArray(componentType, 0);
        }
        Object array = newArray(componentType, jsonArray.length());
        for(int i=0; i<jsonArray.length(); i++){
            Object value = null;
            Object item = jsonArray.opt(i);
            Log.d(TAG, "item:"+item);
            if (item instanceof JSONObject) {
                Log.d(TAG, "unWrapArray value is object");
                JSONObject itemJSONObject = (JSONObject) item;
                if (Map.class.isAssignableFrom(componentType)) {
                    value = unWrapMap(itemJSONObject, componentType, null);
                } else if (Object.class.isAssignableFrom(componentType)) {
                    value = unWrapObj(itemJSONObject, componentType);
                }
            } else if (item instanceof JSONArray) {
                Log.d(TAG, "unWrapArray value is array");
                JSONArray itemJSONArray = (JSONArray) item;
                if (componentType.isArray()) {
                    value = unWrapArray(itemJSONArray, componentType);
                } else if (Collection.class.isAssignableFrom(componentType)) {
                    value = unWrapCollection(itemJSONArray, componentType, null);
                }
            } else {
                Log.d(TAG, "unWrapArray value primitive");
                value = unWrapPrimitive(item, componentType);
            }
            if (value != null) {
                // For a primitive component class, Array.set unboxes the converted value into the
                // slot.
                Array.set(array, i, value);
            }
        }
        return array;
    }

    /**
     * Builds a collection of collectionType, replacing the interfaces List, Set and Queue by
     * ArrayList, HashSet and ArrayBlockingQueue and a null type by ArrayList, then adds each
     * element converted toward componentType, which defaults to Object. Unlike unWrapArray,
     * elements that convert to null are still added, so a list gets one entry per JSON element.
     */
    private static Object unWrapCollection(JSONArray jsonArray, Class collectionType, Class componentType) {
        Log.d(TAG, "unWrapCollection collectionType:"+collectionType + " componentType:"+componentType);
        if(jsonArray == null) {
            Log.e(TAG, "unWrapCollection array is null");
            return null;
        }
        if(collectionType == null) {
            Log.e(TAG, "unWrapCollection collectionType is null");
            collectionType = (Class) ArrayList.class;
        }else if(collectionType == List.class) {
            Log.e(TAG, "unWrapCollection collectionType is List");
            collectionType = (Class) ArrayList.class;
        }else if(collectionType == Set.class) {
            Log.e(TAG, "unWrapCollection collectionType is Set");
            collectionType = (Class) HashSet.class;
        }else if(collectionType == Queue.class) {
            Log.e(TAG, "unWrapCollection collectionType is Queue");
            collectionType = (Class) ArrayBlockingQueue.class;
        }
        if(componentType == null){
            Log.e(TAG, "unWrapCollection componentType is null");
            componentType = Object.class;
        }

        final Collection collection = (Collection) newObj(collectionType);
        if(jsonArray == null){
            return collection;
        }
        if(jsonArray.length() == 0){
            return collection;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = null;
            Object item = jsonArray.opt(i);
            if (item instanceof JSONObject) {
                Log.d(TAG, "unWrapCollection value is object");
                JSONObject itemJSONObject = (JSONObject)item;
                if(Map.class.isAssignableFrom(componentType)){
                    value = unWrapMap(itemJSONObject, componentType, null);
                }else if(Object.class.isAssignableFrom(componentType)){
                    value = unWrapObj(itemJSONObject, componentType);
                }
            }else if(item instanceof JSONArray) {
                Log.d(TAG, "unWrapCollection value is array");
                JSONArray itemJSONArray = (JSONArray)item;
                if(componentType.isArray()) {
                    value = unWrapArray(itemJSONArray, componentType);
                }else if(componentType == Object.class || Collection.class.isAssignableFrom(componentType)){
                    // An Object component has no concrete collection class, so null is passed to
                    // get an ArrayList; [[1,2],[3]] read into a List<Object> becomes a list of two
                    // ArrayLists holding Integers.
                    value = unWrapCollection(itemJSONArray, componentType == Object.class ? null : componentType, null);
                }
            } else {
                Log.e(TAG, "unWrapCollection value is array");
                value = unWrapPrimitive(item, componentType);
            }
            collection.add(value);
        }
        return collection;
    }

    /**
     * Converts a scalar read by the tokener (String, Integer, Long, Double or Boolean) to the
     * requested class and returns null for any pair not handled, including JSONObject.NULL.
     * Integers fill every numeric type, and narrowing keeps the low bits: 300 read as a byte gives
     * 44 and 70000 read as a short gives 4464. Doubles fill only float and double, and Longs only
     * long, so 2.5 or 5000000000 aimed at an int field gives null. With Object as the target each
     * kind is kept as it is.
     */
    private static Object unWrapPrimitive(Object obj, Class type){
        Log.d(TAG, "unWrapPrimitive type:"+type+" obj:"+obj);
        Object value = null;
        if (obj instanceof String) {
            Log.d(TAG, "unWrapPrimitive value is string");
            if(type.isEnum()){
                // Enum.valueOf matches the exact constant name and throws IllegalArgumentException
                // for any other string, such as a lower-case spelling.
                value = Enum.valueOf(type, (String) obj);
            }else if(String.class.isAssignableFrom(type)){
                value = ((String) obj);
            }else if(CharSequence.class.isAssignableFrom(type)) {
                value = ((String) obj);
            }else if(char.class.isAssignableFrom(type) || Character.class.isAssignableFrom(type)){
                String tmp = (String) obj;
                // An empty string leaves null; a longer string keeps only its first character, so
                // "yes" gives 'y'.
                if(!TextUtils.isEmpty(tmp)){
                    value = ((String) obj).charAt(0);
                }
            }else if(type == Object.class){
                value = ((String) obj);
            }
        }else if (obj instanceof Integer) {
            Log.d(TAG, "unWrapPrimitive value is int");
            Integer objInt = (Integer) obj;
            if(Integer.class.isAssignableFrom(type) || int.class.isAssignableFrom(type)){
                value = objInt.intValue();
            }else if(Short.class.isAssignableFrom(type) || short.class.isAssignableFrom(type)){
                value = objInt.shortValue();
            }else if(Byte.class.isAssignableFrom(type) || byte.class.isAssignableFrom(type)){
                value = objInt.byteValue();
            }else if(Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)){
                value = objInt.longValue();
            }else if(Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)){
                value = objInt.doubleValue();
            }else if(Float.class.isAssignableFrom(type) || float.class.isAssignableFrom(type)){
                value = objInt.floatValue();
            }else if(type == Object.class){
                value = objInt.intValue();
            }
        }else if (obj instanceof Double) {
            Log.d(TAG, "unWrapPrimitive value is double");
            Double objDouble = (Double) obj;
            //Double.longValue(3.0) return 3 , Double.longValue(3.14) return 3
            if(Float.class.isAssignableFrom(type) || float.class.isAssignableFrom(type)){
                value = objDouble.floatValue();
            }else if(Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)){
                value = objDouble.doubleValue();
            }else if(type == Object.class){
                value = objDouble.doubleValue();
            }
        }else if (obj instanceof Long) {
            Log.d(TAG, "unWrapPrimitive value is long");
            Long objLong = (Long) obj;
            if(Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)){
                value = objLong.longValue();
            }else if(type == Object.class){
                value = objLong.longValue();
            }
        }else if (obj instanceof Boolean) {
            Log.d(TAG, "unWrapPrimitive value is bool");
            Boolean objBool = (Boolean) obj;
            if(Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)){
                value = objBool.booleanValue();
            }else if(type == Object.class){
                value = objBool.booleanValue();
            }
        }else{
            Log.d(TAG, "unWrapPrimitive value unknown");
        }

        return value;
    }

    /**
     * Instantiates type through the first entry of getDeclaredConstructors, whose order Java does
     * not specify, so with several constructors any of them may be used. Primitive parameters get
     * zero or false, and reference parameters are left null. Interfaces, primitive classes and
     * array classes declare no constructors and give null, as do abstract classes and constructors
     * that throw.
     */
    private static <T> T newObj(Class<T> type) {
        Log.d(TAG, "newObj type:"+type);
        Constructor[] constructors = type.getDeclaredConstructors();
        Log.d(TAG, "constructors:"+constructors.length);
        if(constructors.length > 0) {
            Constructor constructor = constructors[0];
            boolean oldAccessible = constructor.isAccessible();
            // Forcing access allows private constructors; the finally block restores the earlier
            // flag on both success and failure.
            constructor.setAccessible(true);
            try {
                Class<?>[] paramters = constructor.getParameterTypes();
                Object[] params = new Object[paramters.length];
                for(int m=0; m<paramters.length; m++) {
                    Class tmp = paramters[m];
                    if(!tmp.isPrimitive()){
                        // Reference parameters stay null in params.
                        continue;
                    }
                    if(short.class.isAssignableFrom(tmp)){
                        params[m] = (short) 0;
                    }else if(int.class.isAssignableFrom(tmp)){
                        params[m] = 0;
                    }else if(long.class.isAssignableFrom(tmp)){
                        params[m] = 0L;
                    }else if(float.class.isAssignableFrom(tmp)){
                        params[m] = 0.0F;
                    }else if(double.class.isAssignableFrom(tmp)){
                        params[m] = 0.0;
                    }else if(byte.class.isAssignableFrom(tmp)) {
                        params[m] = (byte) 0;
                    }else if(char.class.isAssignableFrom(tmp)) {
                        // A char parameter gets the digit character '0', not the zero character.
                        params[m] = '0';
                    }else if(boolean.class.isAssignableFrom(tmp)) {
                        params[m] = false;
                    }
                }
                T t = (T) constructor.newInstance(params);
                Log.d(TAG, "new success");
                return t;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                // Cannot instantiate the type by abstract (abstract class fieldf will result in a InstantiationException)
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // if the field is Integer/Double, but has single construct Integer(String)/Double(String), it will throw a InvocationTargetException
                e.printStackTrace();
            } finally {
                constructor.setAccessible(oldAccessible);
            }
        }
        return null;
    }

    private static Object newArray(Class componentType, int length) {
        Log.d(TAG, "newArray type:"+componentType+ " length:"+length);
        // Array.newInstance also accepts primitive component classes, so int.class gives an int[]
        // whose elements start at 0.
        Object array = Array.newInstance(componentType, length);
        Log.d(TAG, "newArray:"+array);
        return array;
    }

    /**
     * Collects the declared fields of clazz and then of each superclass up to and including
     * Object, subclass fields first, keeping private and static fields. Names are not
     * deduplicated, so a field hidden by a subclass field of the same name appears once per
     * declaring class.
     */
    private static List<Field> extractFields(Class clazz) {
        List<Field> fields = new ArrayList<Field>();
        for(Field field:clazz.getDeclaredFields()){
            fields.add(field);
        }
        // For Object or an interface getSuperclass is null, so only that class's own fields are
        // read.
        while(clazz.getSuperclass() != null) {
            clazz = clazz.getSuperclass();
            for(Field field:clazz.getDeclaredFields()){
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * getField sees only public fields, inherited ones included; a name not found prints the stack
     * trace and gives null.
     */
    private static Field extractField(Class clazz, String fieldName) {
        Field field = null;
        try {
            field = clazz.getField(fieldName);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return field;
    }
}
