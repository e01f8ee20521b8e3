/*
 * Maps between Java objects and org.json trees by reflection. toJson hands the value to wrapValue,
 * which recursively turns collections and arrays into JSONArray and maps into JSONObject, keeps
 * boxed scalars and strings, writes enums by name, and serializes other objects field by field
 * through wrapObject, using the per-thread WRAPPING set to cut cycles. fromJson goes through
 * unWrap, which parses the first JSON value and dispatches to unWrapObject, unWrapArray or
 * unWrapPrimitive; these recurse via unWrapMap and unWrapCollection, steered by the declared
 * field, component or value types. Target objects come from newInstance, and getAllFields supplies
 * the inherited field list in both directions.
 */
package app.util;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonHelper {

    private static final String TAG = "Json";

    /**
     * Objects whose fields wrapValue is currently serializing on this thread. Identity comparison
     * means two equal but distinct objects are both wrapped, and only a reference back to an
     * object on the current path is cut. Because the set is thread-local, concurrent toJson calls
     * never share it.
     */
    private static final ThreadLocal<Set<Object>> WRAPPING = new ThreadLocal<Set<Object>>() {
        @Override
        protected Set<Object> initialValue() {
            return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        }
    };

    /**
     * Collects the declared fields of clazz first, then those of each superclass up to Object,
     * including private and static ones. A name declared in both a class and its superclass
     * appears twice, and callers process both in this order.
     */
    public static List getAllFields(Class<?> clazz) {
        List<Field> fieldList = new ArrayList();
        Collections.addAll(fieldList, clazz.getDeclaredFields());
        Class<?> tempClass = clazz;
        while (tempClass.getSuperclass() != null) {
            tempClass = tempClass.getSuperclass();
            Collections.addAll(fieldList, tempClass.getDeclaredFields());
        }
        return fieldList;
    }

    public static Object fromJson(String json, Class type) {
        return unWrap(json, type);
    }

    /**
     * type is the component type, not the array class: newArray(String.class, 2) gives a String[2]
     * whose slots start null.
     */
    public static Object newArray(Class type, int size) {
        return Array.newInstance(type, size);
    }

    /**
     * Uses the declared constructor with the fewest parameters, whatever its visibility (the order
     * of getDeclaredConstructors differs between runtimes, and ArrayList(Collection) with a null
     * argument throws). Primitive
     * parameters get zero-like values (char gets the digit '0'), and reference parameters get
     * null. Returns null when no constructor is declared, as for interfaces, arrays and
     * primitives, or when one of the caught exceptions occurs.
     */
    public static Object newInstance(Class clz) {
        Constructor[] constructors = clz.getDeclaredConstructors();
        if (constructors.length > 0) {
            // Picks the constructor with the fewest parameters; on a tie, the one listed first
            // stays.
            Constructor con = constructors[0];
            for (Constructor c : constructors) {
                if (c.getParameterTypes().length < con.getParameterTypes().length) {
                    con = c;
                }
            }
            // The previous accessibility flag is restored in finally, whether or not construction
            // succeeds.
            boolean accessible = con.isAccessible();
            con.setAccessible(true);
            try {
                Class[] paramTypes = con.getParameterTypes();
                // Slots for reference parameters stay null because a new Object[] starts filled
                // with null.
                Object[] paramValues = new Object[paramTypes.length];
                for (int i = 0; i < paramTypes.length; i++) {
                    Class<?> paramType = paramTypes[i];
                    if (paramType.isPrimitive()) {
                        if (short.class.isAssignableFrom(paramType)) {
                            paramValues[i] = (short) 0;
                        } else if (int.class.isAssignableFrom(paramType)) {
                            paramValues[i] = 0;
                        } else if (long.class.isAssignableFrom(paramType)) {
                            paramValues[i] = 0L;
                        } else if (float.class.isAssignableFrom(paramType)) {
                            paramValues[i] = 0.0f;
                        } else if (double.class.isAssignableFrom(paramType)) {
                            paramValues[i] = 0.0d;
                        } else if (byte.class.isAssignableFrom(paramType)) {
                            paramValues[i] = (byte) 0;
                        } else if (char.class.isAssignableFrom(paramType)) {
                            paramValues[i] = '0';
                        } else if (boolean.class.isAssignableFrom(paramType)) {
                            paramValues[i] = false;
                        }
                    }
                }
                // Exceptions other than the three caught below propagate to the caller.
                return con.newInstance(paramValues);
            } catch (IllegalAccessException e) {
                FidoLogger.errorWithCause(TAG, "newObj Exception", e);
            } catch (InstantiationException e) {
                FidoLogger.errorWithCause(TAG, "newObj Exception", e);
            } catch (InvocationTargetException e) {
                FidoLogger.errorWithCause(TAG, "newObj Exception", e);
            } finally {
                con.setAccessible(accessible);
            }
        }
        return null;
    }

    /**
     * Undoes the slash escapes org.json emits. For example, {"a":"x\/y"} becomes {"a":"x/y"}. Null and
     * empty strings are returned unchanged.
     */
    public static String unescape(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.replace("\\/", "/");
        }
        return str;
    }

    public static String toJson(Object obj) {
        // wrapValue returns JSONObject.NULL for null, the value itself for strings and boxed
        // scalars, an enum's name for enums, and null on failure or a cycle. All of these make
        // toJson return null, so only objects, maps, collections and arrays produce text.
        Object value = wrapValue(obj);
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject) {
            return unescape(value.toString());
        }
        if (value instanceof JSONArray) {
            return unescape(value.toString());
        }
        return null;
    }

    /**
     * Only the first top-level value that parses is used, and any text after it is ignored. A
     * parse failure is logged and reading continues one character past the tokener's current position. Empty or
     * null input gives null.
     */
    public static Object unWrap(String json, Class type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONTokener jsonTokener = new JSONTokener(json);
        while (jsonTokener.more()) {
            Object jsonObj = null;
            try {
                jsonObj = jsonTokener.nextValue();
            } catch (JSONException e) {
                FidoLogger.errorWithCause(TAG, "unWrap JSONException", e);
                // Advances one character so that the next attempt starts further into the input.
                jsonTokener.next();
            }
            // nextValue either returns a value or throws, so null here means the catch above ran.
            if (jsonObj == null) {
                FidoLogger.error(TAG, "unWrap: nextValue failed");
            } else if (jsonObj == JSONObject.NULL) {
                return null;
            } else {
                if (jsonObj instanceof JSONObject) {
                    return unWrapObject((JSONObject) jsonObj, type);
                }
                if (jsonObj instanceof JSONArray) {
                    return unWrapArray((JSONArray) jsonObj, type);
                }
                // A top-level string, number or boolean is converted straight to type: the text 42
                // with Integer.class gives 42, but the quoted "42" gives null because strings are
                // never parsed as numbers.
                return unWrapPrimitive(jsonObj, type);
            }
        }
        return null;
    }

    /**
     * type must be an array class such as Foo[].class, whose component type drives element
     * conversion. A null or empty JSON array gives an empty array of that component type, not
     * null. Elements whose JSON kind fits no branch stay null (zero for primitive components).
     */
    public static Object unWrapArray(JSONArray jsonArray, Class type) {
        if (type == null) {
            FidoLogger.error(TAG, "unWrapArray: type is null");
            return null;
        } else if (!type.isArray()) {
            FidoLogger.error(TAG, "unWrapArray: it is array , not object");
            return null;
        } else {
            Class componentType = type.getComponentType();
            if (componentType == null) {
                FidoLogger.error(TAG, "unWrapArray: componentType is null");
                return null;
            } else if (jsonArray == null) {
                FidoLogger.error(TAG, "unWrapArray: array is null");
                return newArray(componentType, 0);
            } else if (jsonArray.length() == 0) {
                FidoLogger.error(TAG, "unWrapArray: array length is 0");
                return newArray(componentType, 0);
            } else {
                Object object = newArray(componentType, jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // opt returns JSONObject.NULL for a JSON null element; it falls to
                    // unWrapPrimitive, which returns null for it.
                    Object jsonValue = jsonArray.opt(i);
                    Object value = null;
                    if (jsonValue instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonValue;
                        // Object.class.isAssignableFrom is true for every non-primitive class, so
                        // a JSON object becomes a Map for Map components and a reflectively filled
                        // object for any other reference component.
                        if (Map.class.isAssignableFrom(componentType)) {
                            value = unWrapMap(jsonObject, componentType, null);
                        } else if (Object.class.isAssignableFrom(componentType)) {
                            value = unWrapObject(jsonObject, componentType);
                        }
                    } else if (jsonValue instanceof JSONArray) {
                        JSONArray nestedArray = (JSONArray) jsonValue;
                        // A nested array fills only array or Collection components; a collection
                        // gets no element type, so its elements keep their JSON-derived types.
                        if (componentType.isArray()) {
                            value = unWrapArray(nestedArray, componentType);
                        } else if (Collection.class.isAssignableFrom(componentType)) {
                            value = unWrapCollection(nestedArray, componentType, null);
                        }
                    } else {
                        value = unWrapPrimitive(jsonValue, componentType);
                    }
                    // Skipping null leaves primitive slots at zero and avoids Array.set, which
                    // rejects null for a primitive array.
                    if (value != null) {
                        Array.set(object, i, value);
                    }
                }
                return object;
            }
        }
    }

    /**
     * collectionClass is the collection class to create. List, Set, Queue and null are swapped for concrete
     * classes because newInstance needs a declared constructor.
     */
    public static Object unWrapCollection(JSONArray jsonArray, Class collectionClass, Class componentType) {
        if (jsonArray == null) {
            FidoLogger.error(TAG, "unWrapCollection: jsonArray is null");
            return null;
        }
        if (collectionClass == null || collectionClass == List.class) {
            collectionClass = ArrayList.class;
        } else if (collectionClass == Set.class) {
            collectionClass = HashSet.class;
        } else if (collectionClass == Queue.class) {
            collectionClass = LinkedList.class;
        }
        // Object as the element type keeps each element's JSON-derived type: strings, boxed
        // numbers and booleans pass through, and nested arrays become ArrayLists through the
        // nested-array branch below. For example, [[1,2],"a"] gives an ArrayList holding an
        // ArrayList [1, 2] and "a".
        if (componentType == null) {
            FidoLogger.error(TAG, "unWrapCollection: componentType is null");
            componentType = Object.class;
        }
        Collection collection = (Collection) newInstance(collectionClass);
        if (jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                Object jsonValue = jsonArray.opt(i);
                Object value = null;
                if (jsonValue instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) jsonValue;
                    if (Map.class.isAssignableFrom(componentType)) {
                        value = unWrapMap(jsonObject, componentType, null);
                    } else if (Object.class.isAssignableFrom(componentType)) {
                        value = unWrapObject(jsonObject, componentType);
                    }
                } else if (jsonValue instanceof JSONArray) {
                    JSONArray nestedArray = (JSONArray) jsonValue;
                    if (componentType.isArray()) {
                        value = unWrapArray(nestedArray, componentType);
                    } else if (componentType == Object.class || Collection.class.isAssignableFrom(componentType)) {
                        value = unWrapCollection(nestedArray, componentType == Object.class ? null : componentType, null);
                    }
                } else {
                    value = unWrapPrimitive(jsonValue, componentType);
                }
                // Unlike unWrapArray, this adds nulls, so a JSON null or an element with no
                // matching conversion keeps its position as a null entry.
                collection.add(value);
            }
        }
        return collection;
    }

    /**
     * Builds a map keyed by the JSON object's names and converts each value by valueType, where
     * null means Object. A concrete Map class in type is instantiated via newInstance; an
     * interface, a non-Map class or a null type gives a HashMap. A failed instantiation returns
     * null rather than falling back to a HashMap.
     */
    public static Map unWrapMap(JSONObject jsonObject, Class type, Class valueType) {
        if (jsonObject == null) {
            FidoLogger.error(TAG, "unWrapMap: jsonObject is null");
            return null;
        }
        if (valueType == null) {
            valueType = Object.class;
        }
        Map map = new HashMap();
        if (type != null && Map.class.isAssignableFrom(type) && !type.isInterface()) {
            map = (Map) newInstance(type);
            if (map == null) {
                FidoLogger.error(TAG, "unWrapMap: newObj is null");
                return null;
            }
        }
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            Object nameObj = it.next();
            if (nameObj == null) {
                FidoLogger.error(TAG, "unWrapMap: key is null");
            } else if (!(nameObj instanceof String)) {
                FidoLogger.error(TAG, "unWrapMap: key is not string:" + nameObj.getClass());
            } else {
                String name = (String) nameObj;
                Object jsonValue = jsonObject.opt(name);
                Object value = null;
                if (jsonValue instanceof JSONObject) {
                    JSONObject nestedObject = (JSONObject) jsonValue;
                    if (Map.class.isAssignableFrom(valueType)) {
                        value = unWrapMap(nestedObject, valueType, null);
                    } else if (Object.class.isAssignableFrom(valueType)) {
                        value = unWrapObject(nestedObject, valueType);
                    }
                } else if (jsonValue instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) jsonValue;
                    if (valueType.isArray()) {
                        value = unWrapArray(jsonArray, valueType);
                    } else if (Collection.class.isAssignableFrom(valueType)) {
                        value = unWrapCollection(jsonArray, valueType, null);
                    } else {
                        // With any other valueType, including Object, an array becomes Object[]:
                        // {"a":[1,"x"]} maps "a" to Object[]{1, "x"}.
                        value = unWrapArray(jsonArray, Object[].class);
                    }
                } else {
                    value = unWrapPrimitive(jsonValue, valueType);
                }
                // JSON nulls, and values that no branch converts, are stored as null entries, not
                // skipped.
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * Creates the target through newInstance. Then, for each own or inherited field whose name is
     * a key in jsonObject, it converts the JSON value by the field's declared type and sets it;
     * fields with no matching key keep what the constructor left. Map and Collection fields must
     * be declared with plain class type arguments, such as Map<String, Foo> or List<Foo>, because
     * their value or element type is read from the generic signature.
     */
    public static Object unWrapObject(JSONObject jsonObject, Class type) {
        if (type.isArray()) {
            FidoLogger.error(TAG, "unWrapObj: it is array , not object");
            return null;
        } else if (jsonObject == null) {
            FidoLogger.error(TAG, "unWrapObj: jsonObject is null");
            return null;
        } else {
            Object objInstance = newInstance(type);
            if (objInstance == null) {
                FidoLogger.error(TAG, "unWrapObj: can't found suitable construct");
                return null;
            }
            for (Field field : (List<Field>) getAllFields(type)) {
                Object value;
                String fieldName = field.getName();
                Class fieldType = field.getType();
                Object jsonValue = jsonObject.opt(fieldName);
                // opt gives null only for an absent key. An explicit JSON null arrives as
                // JSONObject.NULL, converts to null and is set, which clears a reference field.
                if (jsonValue != null) {
                    boolean access = field.isAccessible();
                    field.setAccessible(true);
                    value = null;
                    if (jsonValue instanceof JSONObject) {
                        JSONObject nestedObject = (JSONObject) jsonValue;
                        if (Map.class.isAssignableFrom(fieldType)) {
                            // Index 1 is the map's value type; the key type is not used because
                            // JSON keys are always strings.
                            value = unWrapMap(nestedObject, fieldType, (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1]);
                        } else if (Object.class.isAssignableFrom(fieldType)) {
                            value = unWrapObject(nestedObject, fieldType);
                        }
                    } else if (jsonValue instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) jsonValue;
                        if (fieldType.isArray()) {
                            value = unWrapArray(jsonArray, fieldType);
                        } else if (Collection.class.isAssignableFrom(fieldType)) {
                            // Index 0 is the element type, for example Foo for a List<Foo> field.
                            value = unWrapCollection(jsonArray, fieldType, (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]);
                        }
                    } else {
                        value = unWrapPrimitive(jsonValue, fieldType);
                    }
                    // A null set into a primitive field, or a value of the wrong type, raises
                    // IllegalArgumentException here; it is logged and the field keeps its prior
                    // value.
                    try {
                        field.set(objInstance, value);
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        FidoLogger.errorWithCause(TAG, "unWrapObj IllegalAccessException", e);
                    }
                    field.setAccessible(access);
                }
            }
            return objInstance;
        }
    }

    /**
     * Converts a JSON scalar, already boxed by the parser, to type, and returns null when no
     * pairing below fits; Object as type keeps the scalar's own boxed type. Strings are never
     * parsed into numbers, and numbers never become strings.
     */
    public static Object unWrapPrimitive(Object jsonValue, Class type) {
        if (jsonValue instanceof String) {
            if (type.isEnum()) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant
                // of type, and nothing here catches it.
                return Enum.valueOf(type, (String) jsonValue);
            }
            if (String.class.isAssignableFrom(type) || CharSequence.class.isAssignableFrom(type)) {
                return jsonValue;
            }
            if (!char.class.isAssignableFrom(type) && !Character.class.isAssignableFrom(type)) {
                if (type == Object.class) {
                    return jsonValue;
                }
            } else if (!TextUtils.isEmpty((String) jsonValue)) {
                // A char target takes the first character, so "abc" gives 'a'; an empty string
                // gives null.
                return Character.valueOf(((String) jsonValue).charAt(0));
            }
        } else if (jsonValue instanceof Integer) {
            if (Integer.class.isAssignableFrom(type) || int.class.isAssignableFrom(type)) {
                return (Integer) jsonValue;
            }
            if (Short.class.isAssignableFrom(type) || short.class.isAssignableFrom(type)) {
                // Narrowing keeps the low bits: 300 becomes short 300 but byte 44.
                return Short.valueOf(((Integer) jsonValue).shortValue());
            }
            if (Byte.class.isAssignableFrom(type) || byte.class.isAssignableFrom(type)) {
                return Byte.valueOf(((Integer) jsonValue).byteValue());
            }
            if (Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)) {
                return Long.valueOf(((Integer) jsonValue).longValue());
            }
            if (Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)) {
                return Double.valueOf(((Integer) jsonValue).doubleValue());
            }
            if (Float.class.isAssignableFrom(type) || float.class.isAssignableFrom(type)) {
                return Float.valueOf(((Integer) jsonValue).floatValue());
            } else if (type == Object.class) {
                return Integer.valueOf(((Integer) jsonValue).intValue());
            }
        } else if (jsonValue instanceof Double) {
            if (Float.class.isAssignableFrom(type) || float.class.isAssignableFrom(type)) {
                return Float.valueOf(((Double) jsonValue).floatValue());
            }
            if (Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)) {
                return (Double) jsonValue;
            } else if (type == Object.class) {
                return Double.valueOf(((Double) jsonValue).doubleValue());
            }
        } else if (jsonValue instanceof Long) {
            if (Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)) {
                return (Long) jsonValue;
            } else if (type == Object.class) {
                return Long.valueOf(((Long) jsonValue).longValue());
            }
        } else if (jsonValue instanceof Boolean) {
            if (Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)) {
                return (Boolean) jsonValue;
            } else if (type == Object.class) {
                return Boolean.valueOf(((Boolean) jsonValue).booleanValue());
            }
        } else {
            // JSONObject.NULL lands here, so a JSON null becomes a Java null.
            FidoLogger.debug(TAG, "unWrapPrimitive: value unknown");
        }
        return null;
    }

    public static Object wrapValue(Object targetObj) {
        if (targetObj == null) {
            // Null becomes JSONObject.NULL so that it survives as a JSON null inside arrays and
            // maps.
            return JSONObject.NULL;
        }
        if ((targetObj instanceof JSONArray) || (targetObj instanceof JSONObject)) {
            return targetObj;
        }
        if (targetObj.equals(JSONObject.NULL)) {
            return targetObj;
        }
        try {
            if (targetObj instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object elem : (Collection) targetObj) {
                    array.put(wrapValue(elem));
                }
                return array;
            } else if (targetObj.getClass().isArray()) {
                JSONArray array = new JSONArray();
                int len = Array.getLength(targetObj);
                for (int i = 0; i < len; i++) {
                    array.put(wrapValue(Array.get(targetObj, i)));
                }
                return array;
            } else if (targetObj instanceof Map) {
                JSONObject jsonObject = new JSONObject();
                // Keys must be Strings. A null key is logged and skipped, while any other key type
                // throws ClassCastException, which the catch below turns into null for the whole
                // map.
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) targetObj).entrySet()) {
                    String name = (String) entry.getKey();
                    if (name == null) {
                        FidoLogger.error(TAG, "wrap: key == null");
                    } else {
                        jsonObject.put(name, wrapValue(entry.getValue()));
                    }
                }
                return jsonObject;
            } else if ((targetObj instanceof Boolean) || (targetObj instanceof Byte) || (targetObj instanceof Character) || (targetObj instanceof Double) || (targetObj instanceof Float) || (targetObj instanceof Integer) || (targetObj instanceof Long) || (targetObj instanceof Short) || (targetObj instanceof String)) {
                return targetObj;
            } else {
                if (targetObj.getClass().isEnum()) {
                    // Enums are written by constant name, the form unWrapPrimitive reads back with
                    // Enum.valueOf.
                    return ((Enum) targetObj).name();
                }
                Set<Object> wrapping = WRAPPING.get();
                // An object already on the current wrapping path is a cycle. With a.child = b and
                // b.parent = a, wrapping a reaches a again and gets null, and b's parent key is
                // left out because JSONObject.put with null removes the key.
                if (!wrapping.add(targetObj)) {
                    return null;
                }
                try {
                    return wrapObject(targetObj);
                } finally {
                    // Removing after wrapping means the set holds only the current path, so an
                    // object reached twice without a cycle is written both times.
                    wrapping.remove(targetObj);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes each field from getAllFields except synthetic ones, serialVersionUID and names
     * containing "shadow$"; static fields are included, and null fields are omitted. Because
     * subclass fields come first, a superclass field with the same name is put later and replaces
     * the subclass value.
     */
    public static JSONObject wrapObject(Object targetObj) {
        JSONObject jsonObject = new JSONObject();
        List<Field> fields = getAllFields(targetObj.getClass());
        for (Field field : fields) {
            String fieldName = field.getName();
            if (!field.isSynthetic() && !"serialVersionUID".equals(fieldName) && !fieldName.contains("shadow$")) {
                boolean access = field.isAccessible();
                field.setAccessible(true);
                try {
                    Object fieldValue = field.get(targetObj);
                    if (fieldValue != null) {
                        jsonObject.put(fieldName, wrapValue(fieldValue));
                    }
                } catch (IllegalAccessException | JSONException e) {
                    FidoLogger.errorWithCause(TAG, "wrapObj Exception", e);
                }
                field.setAccessible(access);
            }
        }
        return jsonObject;
    }
}
