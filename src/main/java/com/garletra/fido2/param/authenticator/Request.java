/*
 * Base class for authenticator requests, which converts extension maps between CBOR and Java.
 * Array, ByteString, UnsignedInteger, UnicodeString and SimpleValue map to and from Object[],
 * byte[], Integer, String and Boolean, recursing into arrays. Values of any other type are dropped
 * in both directions. Subclasses supply the CBOR encoding and decoding of the request itself.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Request {
    /**
     * Returns null for a null map. Non-UnicodeString keys are skipped, and entries whose value has no Java
     * conversion are dropped.
     */
    public Map<String, Object> decodeExtensions(co.nstant.in.cbor.model.Map map) {
        if (map == null) {
            return null;
        }
        Map<String, Object> ret = new HashMap<>();
        for (DataItem co : map.getKeys()) {
            if (co instanceof UnicodeString) {
                UnicodeString cts = (UnicodeString) co;
                String key = cts.getString();
                DataItem value = map.get(co);
                Object object = this.convertExtensionValue(value);
                if (object != null) {
                    ret.put(key, object);
                }
            }
        }
        return ret;
    }

    /**
     * The overload is chosen by the static type of the argument: a DataItem argument decodes here,
     * while an Object argument encodes. Arrays decode to Object[], and any element that cannot be
     * converted is left out.
     */
    private Object convertExtensionValue(DataItem co) {
        if (co instanceof Array) {
            List<Object> objList = new ArrayList<>();
            Array cab = (Array) co;
            for (DataItem object : cab.getDataItems()) {
                Object o = convertExtensionValue(object);
                if (o != null) {
                    objList.add(o);
                }
            }
            // The result is sized to the elements that were kept; for example a CBOR array holding
            // 1, a map and "a" becomes Object[]{1, "a"}.
            return objList.toArray(new Object[objList.size()]);
        } else if (co instanceof ByteString) {
            ByteString cbs = (ByteString) co;
            return cbs.getBytes();
        } else if (co instanceof UnsignedInteger) {
            UnsignedInteger number = (UnsignedInteger) co;
            // `intValue()` keeps only the low 32 bits of the BigInteger, so large values wrap.
            return number.getValue().intValue();
        } else if (co instanceof UnicodeString) {
            UnicodeString cts = (UnicodeString) co;
            return cts.getString();
        } else if (co instanceof SimpleValue) {
            // Only SimpleValue.TRUE gives true, and every other SimpleValue gives false.
            return co == SimpleValue.TRUE;
        }
        // Types such as NegativeInteger, Map or floating-point values fall through to null, and
        // the callers drop them.
        return null;
    }

    /**
     * `extensions` must be non-null because its key set is iterated directly, and entries whose
     * value has no CBOR mapping are left out of the result.
     */
    public co.nstant.in.cbor.model.Map encodeExtensions(Map<String, Object> extensions) {
        co.nstant.in.cbor.model.Map map = new co.nstant.in.cbor.model.Map();
        for (String key : extensions.keySet()) {
            UnicodeString cts = new UnicodeString(key);
            Object object = extensions.get(key);
            DataItem co = this.convertExtensionValue(object);
            if (co != null) {
                map.put(cts, co);
            }
        }
        return map;
    }

    private DataItem convertExtensionValue(Object object) {
        // A `byte[]` is not an `Object[]`, so it reaches the branch below; other primitive arrays
        // such as `int[]` match no branch and return null.
        if (object instanceof Object[]) {
            Array cab = new Array();
            Object[] array = (Object[]) object;
            for (Object value : array) {
                DataItem co = this.convertExtensionValue(value);
                if (co != null) {
                    cab.add(co);
                }
            }
            return cab;
        } else {
            if (object instanceof byte[]) {
                return new ByteString((byte[]) object);
            } else if (object instanceof Integer) {
                Integer num = (Integer) object;
                return new UnsignedInteger(num);
            } else if (object instanceof String) {
                String str = (String) object;
                return new UnicodeString(str);
            } else if (object instanceof Boolean) {
                Boolean bool = (Boolean) object;
                return bool ? SimpleValue.TRUE : SimpleValue.FALSE;
            }
        }
        return null;
    }

    public abstract void decode(byte[] cborBytes) throws CborException;

    public abstract byte[] encode() throws CborException;
}
