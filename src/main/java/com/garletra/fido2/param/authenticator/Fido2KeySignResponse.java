/*
 * Parses a signing result sent as one status byte plus an optional CBOR map, and exposes its
 * values through getters. The map's text keys are "timestamp", "nonce", "sign" and "cert". toJson
 * renders the same values as JSON with the byte fields base64-encoded. getFido2KeySignedData
 * URL-encodes that JSON so it can travel as a single parameter.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

public class Fido2KeySignResponse extends Response {

    protected long timestamp;
    protected byte[] nonce;
    protected byte[] sign;
    protected String cert;

    /**
     * Static factory that returns null for null or empty input and a status-only object for a
     * single byte. Otherwise it fills whichever known keys the map holds, skipping unknown and
     * non-text keys.
     */
    public static Fido2KeySignResponse decode(byte[] response) throws CborException {
        Fido2KeySignResponse aggregateResponse = null;

        if (response != null && response.length > 0) {
            aggregateResponse = new Fido2KeySignResponse();
            int len = response.length;
            if (len > 0) {
                aggregateResponse.status = response[0];
            }

            if (len > 1) {
                byte[] data = new byte[len - 1];
                System.arraycopy(response, 1, data, 0, data.length);
                List<DataItem> item = CborDecoder.decode(data);
                if (item.size() == 1 && item.get(0) instanceof Map) {
                    Map map = (Map) item.get(0);
                    for (DataItem k : map.getKeys()) {
                        if (k instanceof UnicodeString) {
                            String key = ((UnicodeString) k).getString();
                            if ("timestamp".equals(key)) {
                                // The timestamp arrives as decimal text, so "12345" becomes
                                // 12345L; non-numeric text throws NumberFormatException.
                                aggregateResponse.timestamp = Long.parseLong(((UnicodeString) map.get(k)).getString());
                            } else if ("nonce".equals(key)) {
                                aggregateResponse.nonce = ((ByteString) map.get(k)).getBytes();
                            } else if ("sign".equals(key)) {
                                aggregateResponse.sign = ((ByteString) map.get(k)).getBytes();
                            } else if ("cert".equals(key)) {
                                aggregateResponse.cert = ((UnicodeString) map.get(k)).getString();
                            }
                        }
                    }

                }
            }
        }
        return aggregateResponse;
    }

    @Override
    public byte[] encode() throws CborException {
        return null;
    }

    public String getFido2KeySignedData() {
        // Form-encodes the toJson string, turning braces, quotes and colons into percent escapes.
        return URLEncoder.encode(toJson());
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getSign() {
        return sign;
    }

    public String getCert() {
        return cert;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Fields never decoded keep their defaults, such as timestamp 0 and a null cert, which
     * org.json leaves out of the object. A JSONException is swallowed, so the keys added before it
     * are still returned.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
            json.put("nonce", ByteUtils.base64Encode(nonce));
            json.put("sign", ByteUtils.base64Encode(sign));
            json.put("cert", cert);
        } catch (JSONException e) {
            //Ignore
        }
        return json.toString();
    }

}
