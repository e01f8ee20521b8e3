package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import i1.b_2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.q_2;
import m1.r_2;

/**
 * Key 0x01 carries rpId and key 0x02 the credentials as byte arrays.
 */
public class AuthenticatorDeleteCredentialRequest extends Request {
    public String rpId;
    public List<byte[]> credentials;

    @Override
    public void decode(byte[] cbor) throws CborException {
        List<e_2> dataItems = (List<e_2>) b_2.b(cbor);
        if (dataItems.size() == 1) {
            e_2 dataItem = dataItems.get(0);
            if (dataItem instanceof i_2) {
                i_2 dataObject = (i_2) dataItem;

                for (e_2 key : (Collection<e_2>) dataObject.j()) {
                    if (key instanceof r_2) {
                        int cborKey = ((r_2) key).g().intValue();
                        e_2 cborValue = dataObject.i(key);

                        if (cborKey == 0x01) {
                            // rpId: String
                            this.rpId = ((q_2) cborValue).i();
                        }

                        // A present key replaces the list, even with an empty one; entries of
                        // another item type are skipped.
                        if (cborKey == 0x02) {
                            // credentials: CredentialList
                            this.credentials = new ArrayList<>();
                            for(e_2 data: (List<e_2>) ((m1.b_2)cborValue).j()) {
                                if (data instanceof c_2) {
                                    this.credentials.add(((c_2) data).i());
                                }
                            }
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

        // credentials
        if (this.credentials != null && this.credentials.size() > 0) {
            m1.b_2 array = new m1.b_2();
            for(byte[] credential: this.credentials) {
                array.i(new c_2(credential));
            }
            map.k(new r_2(0x02), array);
        }

        new i1.c_2(os).b(map);

        return os.toByteArray();
    }
}
