package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import i1.b_2;
import i1.c_2;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;

import m1.e_2;
import m1.i_2;
import m1.q_2;
import m1.r_2;

/**
 * Only rpId goes on the wire; userId and credentials are neither decoded nor encoded here.
 */
public class AuthenticatorGetCredentialRequest extends Request {
    // rpId
    public String rpId;

    // userId
    public byte[] userId;

    // credentials
    public List<byte[]> credentials;

    @Override
    public void decode(byte[] cbor) throws CborException {
        // Keys other than 0x01 are ignored, and an absent rpId keeps the current value.
        List<e_2> dataItems = (List<e_2>) b_2.b(cbor);
        if (dataItems.size() == 1) {
            e_2 dataItem = dataItems.get(0);
            if (dataItem instanceof i_2) {
                i_2 dataObject = (i_2) dataItem;

                for (e_2 key : (Collection<e_2>) dataObject.j()) {
                    if (key instanceof r_2) {
                        int cborKey = ((r_2) key).g().intValue();

                        if (cborKey == 0x01) {
                            // rpId: String
                            this.rpId = ((q_2) dataObject.i(key)).i();
                        }
                    }
                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        i_2 map = new i_2();

        // rpId
        q_2 rpId_1 = new q_2(this.rpId);
        // rpId is always written under 0x01, whatever its value.
        map.k(new r_2(0x01), rpId_1);

        new c_2(os).b(map);

        return os.toByteArray();
    }
}
