package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import m1.b_2;
import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.m_2;
import m1.q_2;
import m1.r_2;

/**
 * Base class for authenticator requests. It converts extension maps between the wire form and
 * plain Java values.
 */
public abstract class Request {
    /**
     * Returns null for a null map. Non-q_2 keys are skipped, and entries whose value has no Java
     * conversion are dropped.
     */
    public Map<String, Object> decodeExtensions(i_2 map) {
        if (map == null) {
            return null;
        }
        Map<String, Object> ret = new HashMap<>();
        for (e_2 co : map.j()) {
            if (co instanceof q_2) {
                q_2 cts = (q_2) co;
                String key = cts.i();
                e_2 value = map.i(co);
                Object object = this.convertExtensionValue(value);
                if (object != null) {
                    ret.put(key, object);
                }
            }
        }
        return ret;
    }

    /**
     * The overload is chosen by the static type of the argument: an e_2 argument decodes here,
     * while an Object argument encodes. Arrays decode to Object[], and any element that cannot be
     * converted is left out.
     */
    private Object convertExtensionValue(e_2 co) {
        if (co instanceof b_2) {
            List<Object> objList = new ArrayList<>();
            b_2 cab = (b_2) co;
            for (e_2 object : cab.j()) {
                Object o = convertExtensionValue(object);
                if (o != null) {
                    objList.add(o);
                }
            }
            Object[] array = objList.toArray(new Object[objList.size()]);
            return array;
        } else if (co instanceof c_2) {
            c_2 cbs = (c_2) co;
            return cbs.i();
        } else if (co instanceof r_2) {
            r_2 number = (r_2) co;
            // The number is narrowed with intValue, so values outside the int range do not
            // survive.
            return number.g().intValue();
        } else if (co instanceof q_2) {
            q_2 cts = (q_2) co;
            return cts.i();
        } else if (co instanceof m_2) {
            // Only m_2.h gives true, and every other m_2 gives false.
            return co == m_2.h;
        }
        return null;
    }

    /**
     * extensions must be non-null. Values are encoded only when they are Object[], byte[],
     * Integer, String or Boolean; other values, including Lists, are dropped.
     */
    public i_2 encodeExtensions(Map<String, Object> extensions) {
        i_2 map = new i_2();
        for (String key : extensions.keySet()) {
            q_2 cts = new q_2(key);
            Object object = extensions.get(key);
            e_2 co = this.convertExtensionValue(object);
            if (co != null) {
                map.k(cts, co);
            }
        }
        return map;
    }

    private e_2 convertExtensionValue(Object object) {
        if (object instanceof Object[]) {
            b_2 cab = new b_2();
            Object[] array = (Object[]) object;
            for (Object value : array) {
                e_2 co = this.convertExtensionValue(value);
                cab.i(co);
            }
            return cab;
        } else {
            if (object instanceof byte[]) {
                return new c_2((byte[]) object);
            } else if (object instanceof Integer) {
                Integer num = (Integer) object;
                return new r_2(num);
            } else if (object instanceof String) {
                String str = (String) object;
                return new q_2(str);
            } else if (object instanceof Boolean) {
                Boolean bool = (Boolean) object;
                return bool ? m_2.h : m_2.g;
            }
        }
        return null;
    }

    public abstract void decode(byte[] cborBytes) throws CborException;

    public abstract byte[] encode() throws CborException;
}
