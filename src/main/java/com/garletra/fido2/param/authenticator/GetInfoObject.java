package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import m1.b_2;
import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.m_2;
import m1.q_2;
import m1.r_2;

/**
 * Authenticator info keyed by numbers 1 to 6, 9 and 14.
 */
public class GetInfoObject {
    public List<String> versions;
    public List<String> extensions;
    public byte[] aaguid;
    public Option option;
    public int maxMsgSize;
    public int[] pinProtocols;
    public List<String> transports;
    public int firmwareVersion;

    /**
     * versions and option must be non-null. Keys 1, 3, 5 and 14 are always written, so a
     * maxMsgSize or firmwareVersion of 0 is still emitted.
     */
    public byte[] encode() throws CborException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        i_2 map = new i_2();
        b_2 array = new b_2();
        for (String version : versions) {
            array.i(new q_2(version));
        }
        map.k(new r_2(1), array);
        // A null or empty extensions list omits key 2 entirely rather than writing an empty array.
        if (extensions != null && !extensions.isEmpty()) {
            array = new b_2();
            for (String extension : extensions) {
                array.i(new q_2(extension));
            }
            map.k(new r_2(2), array);
        }
        c_2 byteString = new c_2(aaguid);
        byteString.h(false);
        map.k(new r_2(3), byteString);
        i_2 optionMap = new i_2();
        if (option.plat != null) {
            optionMap.k(new q_2("plat"), option.plat ? m_2.h : m_2.g);
        }
        if (option.rk != null) {
            optionMap.k(new q_2("rk"), option.rk ? m_2.h : m_2.g);
        }
        if (option.up != null) {
            optionMap.k(new q_2("up"), option.up ? m_2.h : m_2.g);
        }
        if (option.uv != null) {
            optionMap.k(new q_2("uv"), option.uv ? m_2.h : m_2.g);
        }
        if (option.clientPin != null) {
            optionMap.k(new q_2("clientPin"), option.clientPin ? m_2.h : m_2.g);
        }
        // Key 4 is written only when at least one option is set, so an Option with all fields null
        // produces no key 4.
        if (optionMap.j() != null && !optionMap.j().isEmpty()) {
            map.k(new r_2(4), optionMap);
        }
        map.k(new r_2(5), new r_2(maxMsgSize));
        // Unlike extensions and transports, an empty pinProtocols array is still written as an
        // empty key 6.
        if (pinProtocols != null) {
            array = new b_2();
            for (int pinProtocol : pinProtocols) {
                array.i(new r_2(pinProtocol));
            }
            map.k(new r_2(6), array);
        }
        if (transports != null && !transports.isEmpty()) {
            array = new b_2();
            for(String transport: transports){
                array.i(new q_2(transport));
            }
            map.k(new r_2(9), array);
        }
        map.k(new r_2(14), new r_2(firmwareVersion));
        new i1.c_2(baos).b(map);
        return baos.toByteArray();
    }

    /**
     * Decodes only a single top-level i_2. Anything else returns an object with all fields null or
     * 0. If key 4 is absent, option stays null.
     */
    public static GetInfoObject decode(byte[] data) throws CborException {
        GetInfoObject obj = new GetInfoObject();
        List<e_2> items = i1.b_2.b(data);
        if (items.size() == 1 && items.get(0) instanceof i_2) {
            i_2 map = (i_2) items.get(0);
            Collection<e_2> keys = map.j();
            for (e_2 cborKey : keys) {
                if (cborKey instanceof r_2) {
                    r_2 key = (r_2) cborKey;
                    if (key.g().intValue() == 1) {
                        obj.versions = new ArrayList<>();
                        b_2 array = (b_2) map.i(cborKey);
                        for (e_2 object : array.j()) {
                            String str = ((q_2) object).i();
                            obj.versions.add(str);
                        }
                    } else if (key.g().intValue() == 2) {
                        obj.extensions = new ArrayList<>();
                        b_2 array = (b_2) map.i(cborKey);
                        for (e_2 object : array.j()) {
                            String str = ((q_2) object).i();
                            obj.extensions.add(str);
                        }
                    } else if (key.g().intValue() == 3) {
                        obj.aaguid = ((c_2) map.i(cborKey)).i();
                    } else if (key.g().intValue() == 4) {
                        obj.option = new Option();
                        i_2 m = (i_2) map.i(cborKey);
                        for (e_2 co : m.j()) {
                            if (co instanceof q_2) {
                                q_2 cts = (q_2) co;
                                if ("plat".equals(cts.i())) {
                                    // Any value other than m_2.h decodes as false. Options that
                                    // are absent stay null, so encode omits them.
                                    obj.option.plat = m.i(co) == m_2.h;
                                }
                                if ("rk".equals(cts.i())) {
                                    obj.option.rk = m.i(co) == m_2.h;
                                }
                                if ("up".equals(cts.i())) {
                                    obj.option.up = m.i(co) == m_2.h;
                                }
                                if ("uv".equals(cts.i())) {
                                    obj.option.uv = m.i(co) == m_2.h;
                                }
                                if ("clientPin".equals(cts.i())) {
                                    obj.option.clientPin = m.i(co) == m_2.h;
                                }
                            }
                        }
                    } else if (key.g().intValue() == 5) {
                        obj.maxMsgSize = ((r_2) map.i(cborKey)).g().intValue();
                    } else if (key.g().intValue() == 6) {
                        // Values are collected in a list first because the element count is known
                        // only after iterating. The list is then copied into the int array.
                        List<Integer> pinProtocolsList = new ArrayList<>();
                        b_2 array = (b_2) map.i(cborKey);
                        for (e_2 object : array.j()) {
                            r_2 m = (r_2) object;
                            pinProtocolsList.add(m.g().intValue());
                        }
                        obj.pinProtocols = new int[pinProtocolsList.size()];
                        for (int i = 0; i < pinProtocolsList.size(); i++) {
                            obj.pinProtocols[i] = pinProtocolsList.get(i);
                        }
                    } else if (key.g().intValue() == 9) {
                        obj.transports = new ArrayList<>();
                        b_2 array = (b_2)map.i(cborKey);
                        for(e_2 object: array.j()){
                            String str = ((q_2)object).i();
                            obj.transports.add(str);
                        }
                    } else if (key.g().intValue() == 14) {
                        obj.firmwareVersion = ((r_2) map.i(cborKey)).g().intValue();
                    }
                }
            }
        }
        return obj;
    }

    @Override
    public String toString() {
        return "GetInfoObject{" +
                "versions=" + (versions == null ? "null" : Arrays.toString(versions.toArray(new String[0]))) +
                ", extensions=" + (extensions == null ? "null" : Arrays.toString(extensions.toArray(new String[0]))) +
                ", aaguid=" + Arrays.toString(aaguid) +
                ", option=" + option +
                ", maxMsgSize=" + maxMsgSize +
                ", pinProtocols=" + Arrays.toString(pinProtocols) +
                ", transports=" + (transports == null ? "null" : Arrays.toString(transports.toArray(new String[0]))) +
                ", firmwareVersion=" + firmwareVersion +
                '}';
    }

    public static class Option {
        public Boolean plat;
        public Boolean rk;
        public Boolean up;
        public Boolean uv;
        public Boolean clientPin;

        @Override public String toString() {
            return "Option{" +
                    "plat=" + plat +
                    ", rk=" + rk +
                    ", up=" + up +
                    ", uv=" + uv +
                    ", clientPin=" + clientPin +
                    '}';
        }
    }
}
