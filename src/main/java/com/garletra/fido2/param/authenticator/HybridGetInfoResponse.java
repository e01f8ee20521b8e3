/*
 * Wraps info bytes in a CBOR map under key 1. On decode, a one-byte value is read as a status
 * code, and a longer value is kept whole as `getInfoBytes`. On encode, the first byte is stripped,
 * the rest is normalised through `GetInfoObject`, and the result is stored under key 1.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;

public class HybridGetInfoResponse extends Response {
    public byte[] getInfoBytes;

    /**
     * With null input, the fields keep their current values. For a value such as h'00A101...',
     * status becomes 0 and all bytes are kept, leading byte included. A single-byte value only
     * sets status and leaves `getInfoBytes` unchanged.
     */
    public void decode(byte[] cborBytes) throws CborException{
        if(cborBytes == null) return;
        List<DataItem> list = CborDecoder.decode(cborBytes);
        if(list.size() == 1 && list.get(0) instanceof Map){
            Map map = (Map)list.get(0);
            Collection<DataItem> keys = map.getKeys();
            for(DataItem cborKey: keys){
                if(cborKey instanceof UnsignedInteger){
                    UnsignedInteger key = (UnsignedInteger)cborKey;
                    if(key.getValue().intValue() == 1){
                        byte[] getInfoBytes = ((ByteString)map.get(cborKey)).getBytes();
                        if(getInfoBytes != null && getInfoBytes.length > 0){
                            if(getInfoBytes.length == 1){
                                status = getInfoBytes[0];
                            }else{
                                status = 0;
                                this.getInfoBytes = getInfoBytes;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Map map = new Map();
        if (getInfoBytes != null && getInfoBytes.length > 1) {
            // Remove the first byte because it is not CBOR data, but rather the status code
            byte[] cborBytes = new byte[getInfoBytes.length - 1];
            // For a 5-byte array, bytes 1 to 4 are copied into a 4-byte buffer; re-encoding it
            // drops any keys `GetInfoObject` does not handle, and the status byte is not put back.
            System.arraycopy(getInfoBytes, 1, cborBytes, 0, cborBytes.length);
            GetInfoObject obj = GetInfoObject.decode(cborBytes);
            byte[] encodeCbor = obj.encode();
            map.put(new UnsignedInteger(1), new ByteString(encodeCbor));
        } else {
            // Reached when `getInfoBytes` is null or has only one byte; that value is wrapped
            // as-is without decoding.
            map.put(new UnsignedInteger(1), new ByteString(getInfoBytes));
        }
        new CborEncoder(baos).encode(map);
        return baos.toByteArray();
    }
}
