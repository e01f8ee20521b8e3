package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import i1.b_2;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;

import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.r_2;

/**
 * Wraps an authenticator info payload under key 1. That payload begins with a status byte, which
 * is followed by the encoded info.
 */
public class HybridGetInfoResponse extends Response {
    public byte[] getInfoBytes;

    /**
     * A null input leaves status and getInfoBytes unchanged.
     */
    public void decode(byte[] cborBytes) throws CborException{
        if(cborBytes == null) return;
        List<e_2> list = b_2.b(cborBytes);
        if(list.size() == 1 && list.get(0) instanceof i_2){
            i_2 map = (i_2)list.get(0);
            Collection<e_2> keys = map.j();
            for(e_2 cborKey: keys){
                if(cborKey instanceof r_2){
                    r_2 key = (r_2)cborKey;
                    if(key.g().intValue() == 1){
                        byte[] getInfoBytes = ((c_2)map.i(cborKey)).i();
                        if(getInfoBytes != null && getInfoBytes.length > 0){
                            // A single-byte payload holds only a status code, and getInfoBytes
                            // stays null. A longer payload sets status to 0 and keeps every byte,
                            // including the leading status byte.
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
        i_2 map = new i_2();
        // With a 5-byte payload, the 4 bytes after the status byte are decoded and re-encoded
        // through GetInfoObject. The leading status byte is not written back, and neither is the
        // status field.
        if (getInfoBytes != null && getInfoBytes.length > 1) {
            // Remove the first byte because it is not CBOR data, but rather the status code
            byte[] cborBytes = new byte[getInfoBytes.length - 1];
            System.arraycopy(getInfoBytes, 1, cborBytes, 0, cborBytes.length);
            GetInfoObject obj = GetInfoObject.decode(cborBytes);
            byte[] encodeCbor = obj.encode();
            map.k(new r_2(1), new c_2(encodeCbor));
        } else {
            // A null or single-byte payload is written unchanged.
            map.k(new r_2(1), new c_2(getInfoBytes));
        }
        new i1.c_2(baos).b(map);
        return baos.toByteArray();
    }
}
