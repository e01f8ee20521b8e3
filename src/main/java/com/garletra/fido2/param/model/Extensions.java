/*
 * Keeps authenticator extension entries in a string-keyed map and converts them to and from a CBOR
 * map. decode reads only the "GMSupports" and "keyid" byte-string entries from a single top-level
 * CBOR map and passes them to the two-argument constructor. encode walks the public map and writes
 * each byte array, Integer or String value under its text key, dropping values of any other type.
 */
package com.garletra.fido2.param.model;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Extensions {



    @SuppressWarnings("checkstyle:constantname")
    public static final String EXTENSION_KEY_UVI = "uvi";
    @SuppressWarnings("checkstyle:constantname")
    public static final String EXTENSION_BIO_ID = "bioId";
    @SuppressWarnings("checkstyle:constantname")
    public static final String EXTENSION_GM_SUPPORTS = "GMSupports";

    /**
     * Public and mutable, so callers may add entries directly, but only byte[], Integer and String
     * values survive encode.
     */
    public HashMap<String, Object> extensions ;

    /**
     * Both keys are stored even when their argument is null. encode later skips such entries
     * because null fails every instanceof test.
     */
    public Extensions(byte[] keyid, byte[] gmSupports) {
        extensions = new HashMap<String, Object>();
        this.extensions.put("keyid",keyid);
        this.extensions.put("GMSupports", gmSupports);
    }

    public Extensions() {
        extensions = new HashMap<String, Object>();
    }

    /**
     * Input that is not exactly one CBOR map, or a map without the two keys, still returns an
     * instance whose two entries hold null. A matched key whose value is not a byte string throws
     * ClassCastException, while other keys and non-text keys are ignored.
     */
    public static Extensions decode(byte[] bytes) throws CborException {
        byte[] keyid =null;
        byte[] gmSupports=null;
        final List<DataItem> dataItemList = CborDecoder.decode(bytes);

        if (dataItemList.size() == 1 && dataItemList.get(0) instanceof co.nstant.in.cbor.model.Map) {
            co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map) dataItemList.get(0);
            for (DataItem object : map.getKeys()) {

                if (object instanceof UnicodeString) {
                    String key = ((UnicodeString) object).getString();
                    switch (key) {
                        // This constant equals the literal "GMSupports" used by the constructor,
                        // so a decoded value lands under the same key that encode later writes.
                        case EXTENSION_GM_SUPPORTS:
                            gmSupports = ((ByteString) map.get(object)).getBytes();
                            break;
                        case "keyid":
                            keyid = ((ByteString) map.get(object)).getBytes();
                            break;
                        default:
                            break;
                    }
                }

            }
        }

        return new Extensions(keyid, gmSupports);
    }
    /**
     * For example, new Extensions(k, null).encode() yields a CBOR map with the single entry
     * "keyid" holding the bytes of k, because the null GMSupports value matches no branch.
     */
    public byte[] encode(){
        if(this.extensions ==null )return null;
        co.nstant.in.cbor.model.Map cborMap = new co.nstant.in.cbor.model.Map();
        for (Map.Entry<String, Object> entry : this.extensions.entrySet()) {
            String key = entry.getKey();
            UnicodeString keyData = new UnicodeString(key);
            DataItem valueData = null;
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                valueData = new ByteString((byte[]) value);
                cborMap.put(keyData, valueData);
            }else if(value instanceof Integer){
                valueData = new UnsignedInteger(((Integer)value).intValue());
                cborMap.put(keyData, valueData);
            }else if(value instanceof String){
                valueData = new UnicodeString((String)value);
                cborMap.put(keyData, valueData);
            }else
                continue;

        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        CborEncoder encoder = new CborEncoder(buffer);
        try {
            encoder.encode(cborMap);
        } catch (CborException e) {
        }
        return buffer.toByteArray();
    }
}
