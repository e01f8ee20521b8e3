package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.model.CredentialPublicKey;

import i1.b_2;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;

import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.m_2;
import m1.r_2;

/**
 * Client PIN request keyed by integers 0x01 to 0x08; the CMD_ constants are values for subCommand.
 */
public class AuthenticatorClientPinRequest extends Request {
    public static final int CMD_GET_RETRIES = 0x01;
    public static final int CMD_KEY_AGREEMENT = 0x02;
    public static final int CMD_SET_PIN = 0x03;
    public static final int CMD_CHANGE_PIN = 0x04;
    public static final int CMD_GET_PIN_TOKEN = 0x05;

    public int pinProtocol;
    public int subCommand;
    public CredentialPublicKey keyAgreement;
    public byte[] pinAuth;
    public byte[] newPinEnc;
    public byte[] pinHashEnc;

    public Boolean getKeyAgreement;
    public Boolean getRetries;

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
                            // pinProtocol
                            this.pinProtocol = ((r_2) cborValue).g().intValue();
                        }
                        if (cborKey == 0x02) {
                            // subCmd
                            this.subCommand = ((r_2) cborValue).g().intValue();
                        }

                        if (cborKey == 0x03) {
                            // keyAgreement
                            this.keyAgreement = CredentialPublicKey.decode(cborValue);
                        }

                        if (cborKey == 0x04) {
                            // pinAuth
                            this.pinAuth = ((c_2) cborValue).i();
                        }

                        if (cborKey == 0x05) {
                            // newPinEnc
                            this.newPinEnc = ((c_2) cborValue).i();
                        }

                        if (cborKey == 0x06) {
                            // pinHashEnc
                            this.pinHashEnc = ((c_2) cborValue).i();
                        }

                        // True only when the value is the m_2.h instance; any other value gives
                        // false, so the field is never null once the key is present.
                        if (cborKey == 0x07) {
                            // getKeyAgreement
                            this.getKeyAgreement = ((m_2) cborValue) == m_2.h;
                        }
                        if (cborKey == 0x08) {
                            // getRetries
                            this.getRetries = ((m_2) cborValue) == m_2.h;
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

        // pinProtocol
        r_2 protocol_1 = new r_2(this.pinProtocol);
        // pinProtocol and subCommand are always written, as 0 when unset, since int fields have no
        // absent state.
        map.k(new r_2(0x01), protocol_1);

        // subCmd
        r_2 cmd = new r_2(this.subCommand);
        map.k(new r_2(0x02), cmd);

        // keyAgreement
        if (this.keyAgreement != null) {
            map.k(new r_2(0x03), this.keyAgreement.encode());
        }

        // pinAuth
        if (this.pinAuth != null) {
            c_2 pin_1 = new c_2(this.pinAuth);
            map.k(new r_2(0x04), pin_1);
        }

        // newPinEnc
        if (this.newPinEnc != null) {
            c_2 pin_1 = new c_2(this.newPinEnc);
            map.k(new r_2(0x05), pin_1);
        }

        // pinHashEnc
        if (this.pinHashEnc != null) {
            c_2 pin_1 = new c_2(this.pinHashEnc);
            map.k(new r_2(0x06), pin_1);
        }

        // getKeyAgreement
        if (this.getKeyAgreement != null) {
            // Null leaves the key out; true and false become m_2.h and m_2.g, which decode reads
            // back as the same value.
            map.k(new r_2(0x07), this.getKeyAgreement ? m_2.h : m_2.g);
        }

        // getRetries
        if (this.getRetries != null) {
            map.k(new r_2(0x08), this.getRetries ? m_2.h : m_2.g);
        }

        new i1.c_2(os).b(map);

        return os.toByteArray();
    }
}
