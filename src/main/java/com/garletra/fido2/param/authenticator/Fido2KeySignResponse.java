package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import codec.CableCodec;

import java.net.URLEncoder;
import java.util.List;

import cbor.CborByteString;
import cbor.CborObject;
import cbor.CborMap;
import cbor.CborTextString;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

/**
 * A status byte, then a text-keyed CBOR map with "timestamp", "nonce", "sign" and "cert". Decoding
 * only: encode returns null.
 */
public class Fido2KeySignResponse extends Response {

    protected long timestamp;
    protected byte[] nonce;
    protected byte[] sign;
    protected String cert;

    /**
     * Static factory. It returns null for null or empty input, and an object carrying only the
     * status for a one-byte reply. Unknown keys are ignored.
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
                List<CborObject> item = CableCodec.decode(data);
                if (item.size() == 1 && item.get(0) instanceof CborMap) {
                    CborMap map = (CborMap) item.get(0);
                    for (CborObject k : map.keys()) {
                        if (k instanceof CborTextString) {
                            String key = ((CborTextString) k).getValue();
                            if ("timestamp".equals(key)) {
                                // timestamp arrives as decimal text. A non-numeric value throws
                                // NumberFormatException.
                                aggregateResponse.timestamp = Long.parseLong(((CborTextString) map.get(k)).getValue());
                            } else if ("nonce".equals(key)) {
                                aggregateResponse.nonce = ((CborByteString) map.get(k)).getBytes();
                            } else if ("sign".equals(key)) {
                                aggregateResponse.sign = ((CborByteString) map.get(k)).getBytes();
                            } else if ("cert".equals(key)) {
                                aggregateResponse.cert = ((CborTextString) map.get(k)).getValue();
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

    /**
     * URL-encodes the JSON form with the single-argument URLEncoder.encode, which uses the
     * platform default charset.
     */
    public String getFido2KeySignedData() {
        String signedData = toJson();
        return URLEncoder.encode(signedData);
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
     * Unset fields keep their defaults: timestamp is 0, and a null cert is dropped by org.json. If
     * a put fails, the fields added so far are still returned.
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
