/*
 * Represents an authenticator info record and converts it to and from a CBOR map keyed by unsigned
 * integers 1 to 6, 9 and 14. `encode` writes each field under its key, and `decode` reads them
 * back. The options sit in a nested map under key 4, keyed by name, and the nested `Option` class
 * keeps each one as a nullable Boolean. A null option is left out on encode, and an option missing
 * from the input stays null on decode.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GetInfoObject {
    public List<String> versions;
    public List<String> extensions;
    public byte[] aaguid;
    public Option option;
    /**
     * Always written under key 5 by `encode`, even when it is 0.
     */
    public int maxMsgSize;
    /**
     * Written under key 6 whenever it is non-null, including an empty array.
     */
    public int[] pinProtocols;
    public List<String> transports;
    /**
     * Always written under key 14 by `encode`, even when it is 0.
     */
    public int firmwareVersion;

    /**
     * `versions`, `option` and `aaguid` are used without null checks, so a caller must set them
     * before encoding; the other fields are optional.
     */
    public byte[] encode() throws CborException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Map map = new Map();
        Array array = new Array();
        for (String version : versions) {
            array.add(new UnicodeString(version));
        }
        map.put(new UnsignedInteger(1), array);
        // Unlike `pinProtocols`, extensions are left out both when the list is null and when it is
        // empty.
        if (extensions != null && !extensions.isEmpty()) {
            array = new Array();
            for (String extension : extensions) {
                array.add(new UnicodeString(extension));
            }
            map.put(new UnsignedInteger(2), array);
        }
        ByteString byteString = new ByteString(aaguid);
        // Marks the byte string as not chunked, so the encoder writes it as one definite-length
        // string.
        byteString.setChunked(false);
        map.put(new UnsignedInteger(3), byteString);
        Map optionMap = new Map();
        // Each option is written only when its Boolean is non-null.
        if (option.plat != null) {
            optionMap.put(new UnicodeString("plat"), option.plat ? SimpleValue.TRUE : SimpleValue.FALSE);
        }
        if (option.rk != null) {
            optionMap.put(new UnicodeString("rk"), option.rk ? SimpleValue.TRUE : SimpleValue.FALSE);
        }
        if (option.up != null) {
            optionMap.put(new UnicodeString("up"), option.up ? SimpleValue.TRUE : SimpleValue.FALSE);
        }
        if (option.uv != null) {
            optionMap.put(new UnicodeString("uv"), option.uv ? SimpleValue.TRUE : SimpleValue.FALSE);
        }
        if (option.clientPin != null) {
            optionMap.put(new UnicodeString("clientPin"), option.clientPin ? SimpleValue.TRUE : SimpleValue.FALSE);
        }
        // Key 4 is written only if at least one option was set, so an `Option` with all fields
        // null produces no key 4, and decoding that output leaves `option` null.
        if (optionMap.getKeys() != null && !optionMap.getKeys().isEmpty()) {
            map.put(new UnsignedInteger(4), optionMap);
        }
        map.put(new UnsignedInteger(5), new UnsignedInteger(maxMsgSize));
        if (pinProtocols != null) {
            array = new Array();
            for (int pinProtocol : pinProtocols) {
                array.add(new UnsignedInteger(pinProtocol));
            }
            map.put(new UnsignedInteger(6), array);
        }
        // Like extensions, transports are left out when the list is null or empty.
        if (transports != null && !transports.isEmpty()) {
            array = new Array();
            for(String transport: transports){
                array.add(new UnicodeString(transport));
            }
            map.put(new UnsignedInteger(9), array);
        }
        map.put(new UnsignedInteger(14), new UnsignedInteger(firmwareVersion));
        new CborEncoder(baos).encode(map);
        return baos.toByteArray();
    }

    /**
     * Decodes only a single top-level Map. Anything else returns an object with all fields null or
     * 0. If key 4 is absent, option stays null.
     */
    public static GetInfoObject decode(byte[] data) throws CborException {
        GetInfoObject obj = new GetInfoObject();
        List<DataItem> items = CborDecoder.decode(data);
        if (items.size() == 1 && items.get(0) instanceof Map) {
            Map map = (Map) items.get(0);
            Collection<DataItem> keys = map.getKeys();
            for (DataItem cborKey : keys) {
                if (cborKey instanceof UnsignedInteger) {
                    UnsignedInteger key = (UnsignedInteger) cborKey;
                    // Each branch matches one key number; any other number, such as 7, 8 or 10 to
                    // 13, is ignored.
                    if (key.getValue().intValue() == 1) {
                        obj.versions = new ArrayList<>();
                        // A value of the wrong CBOR type under a known key, or a non-string array
                        // element, throws ClassCastException.
                        Array array = (Array) map.get(cborKey);
                        for (DataItem object : array.getDataItems()) {
                            String str = ((UnicodeString) object).getString();
                            obj.versions.add(str);
                        }
                    } else if (key.getValue().intValue() == 2) {
                        obj.extensions = new ArrayList<>();
                        Array array = (Array) map.get(cborKey);
                        for (DataItem object : array.getDataItems()) {
                            String str = ((UnicodeString) object).getString();
                            obj.extensions.add(str);
                        }
                    } else if (key.getValue().intValue() == 3) {
                        obj.aaguid = ((ByteString) map.get(cborKey)).getBytes();
                    } else if (key.getValue().intValue() == 4) {
                        // A new `Option` is created for key 4, and names other than the five
                        // listed are ignored.
                        obj.option = new Option();
                        Map m = (Map) map.get(cborKey);
                        for (DataItem co : m.getKeys()) {
                            if (co instanceof UnicodeString) {
                                UnicodeString cts = (UnicodeString) co;
                                if ("plat".equals(cts.getString())) {
                                    // Any value other than SimpleValue.TRUE decodes as false. Options that
                                    // are absent stay null, so encode omits them.
                                    obj.option.plat = m.get(co) == SimpleValue.TRUE;
                                }
                                if ("rk".equals(cts.getString())) {
                                    obj.option.rk = m.get(co) == SimpleValue.TRUE;
                                }
                                if ("up".equals(cts.getString())) {
                                    obj.option.up = m.get(co) == SimpleValue.TRUE;
                                }
                                if ("uv".equals(cts.getString())) {
                                    obj.option.uv = m.get(co) == SimpleValue.TRUE;
                                }
                                if ("clientPin".equals(cts.getString())) {
                                    obj.option.clientPin = m.get(co) == SimpleValue.TRUE;
                                }
                            }
                        }
                    } else if (key.getValue().intValue() == 5) {
                        obj.maxMsgSize = ((UnsignedInteger) map.get(cborKey)).getValue().intValue();
                    } else if (key.getValue().intValue() == 6) {
                        // The numbers are first collected into a list because the array length is
                        // only known after the loop; for example [1, 2] becomes `int[]{1, 2}`.
                        List<Integer> pinProtocolsList = new ArrayList<>();
                        Array array = (Array) map.get(cborKey);
                        for (DataItem object : array.getDataItems()) {
                            UnsignedInteger m = (UnsignedInteger) object;
                            pinProtocolsList.add(m.getValue().intValue());
                        }
                        obj.pinProtocols = new int[pinProtocolsList.size()];
                        for (int i = 0; i < pinProtocolsList.size(); i++) {
                            obj.pinProtocols[i] = pinProtocolsList.get(i);
                        }
                    } else if (key.getValue().intValue() == 9) {
                        obj.transports = new ArrayList<>();
                        Array array = (Array)map.get(cborKey);
                        for(DataItem object: array.getDataItems()){
                            String str = ((UnicodeString)object).getString();
                            obj.transports.add(str);
                        }
                    } else if (key.getValue().intValue() == 14) {
                        // `intValue()` keeps only the low 32 bits of the BigInteger, as with the
                        // other numeric keys.
                        obj.firmwareVersion = ((UnsignedInteger) map.get(cborKey)).getValue().intValue();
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

    /**
     * Each field is null when the option is absent, true only for CBOR `TRUE`, and false for any
     * other value present.
     */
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
