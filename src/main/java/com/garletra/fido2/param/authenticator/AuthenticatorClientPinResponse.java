package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.model.CredentialPublicKey;

import i1.b_2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.r_2;

/**
 * Wire form is one status byte followed, on success, by the encoded fields.
 */
public class AuthenticatorClientPinResponse extends Response {
    // keyAgreement
    public CredentialPublicKey keyAgreement;

    // pinToken
    public byte[] pinToken;

    // get_retries
    public Integer retries;

    public void decode(byte[] cbor) throws CborException {
        if (cbor != null) {
            int cborLen = cbor.length;

            if (cborLen > 0) {
                this.status = cbor[0];
            }

            // The body is parsed only when the status is 0 and more bytes follow. Example: {0x00,
            // ...} is parsed, while {0x01, ...} sets only the status and leaves the fields as they
            // were.
            if (cborLen > 1 && this.status == 0) {
                byte[] cborData = new byte[cborLen - 1];
                System.arraycopy(cbor, 1, cborData, 0, cborData.length);

                List<e_2> dataItems = (List<e_2>) b_2.b(cborData);

                if (dataItems.size() == 1) {
                    e_2 dataItem = dataItems.get(0);
                    if (dataItem instanceof i_2) {
                        i_2 dataObject = (i_2) dataItem;
                        for (e_2 key : (Collection<e_2>) dataObject.j()) {
                            if (key instanceof r_2) {
                                int cborKey = ((r_2) key).g().intValue();
                                e_2 cborValue = dataObject.i(key);

                                if (cborKey == 0x01) {
                                    // keyAgreement
                                    this.keyAgreement = CredentialPublicKey.decode(cborValue);
                                }

                                if (cborKey == 0x02) {
                                    // Pin Token
                                    this.pinToken = ((c_2) cborValue).i();
                                }

                                if (cborKey == 0x03) {
                                    // Retries
                                    this.retries = ((r_2) cborValue).g().intValue();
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
        // A non-zero status is encoded as that single byte, and all fields are dropped.
        if (this.status == 0) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            i_2 map = new i_2();

            // keyAgreement

            if (this.keyAgreement != null) {
                map.k(new r_2(0x01), this.keyAgreement.encode());
            }

            // pin token
            if (this.pinToken != null) {
                c_2 pin_1 = new c_2(this.pinToken);
                map.k(new r_2(0x02), pin_1);
            }

            // retries
            if (this.retries != null) {
                r_2 retries_1 = new r_2(this.retries.intValue());
                map.k(new r_2(0x03), retries_1);
            }

            new i1.c_2(os).b(map);

            byte[] cborData = os.toByteArray();
            // Sized to exactly the status plus the body, so array() carries no padding; a 10-byte
            // body gives 11 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(cborData.length + 1);

            buffer.put(this.status);
            buffer.put(cborData);

            return buffer.array();
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put(this.status);
            return buffer.array();
        }
    }
}
