/*
 * Converts a client PIN command between its fields and a CBOR map keyed by the integers 1 to 8.
 * decode fills the fields from one top-level map. encode builds that map again, always writing
 * pinProtocol and subCommand and writing each other key only when its field is non-null. The CMD_
 * constants are values meant for subCommand.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.param.model.CredentialPublicKey;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AuthenticatorClientPinRequest extends Request {
    /**
     * Sub-command codes for subCommand, which travels under map key 0x02.
     */
    public static final int CMD_GET_RETRIES = 0x01;
    public static final int CMD_KEY_AGREEMENT = 0x02;
    public static final int CMD_SET_PIN = 0x03;
    public static final int CMD_CHANGE_PIN = 0x04;
    public static final int CMD_GET_PIN_TOKEN = 0x05;

    /**
     * pinProtocol and subCommand are plain ints that default to 0, and encode writes them
     * unconditionally, so a fresh request encodes 0 under keys 0x01 and 0x02.
     */
    public int pinProtocol;
    public int subCommand;
    public CredentialPublicKey keyAgreement;
    public byte[] pinAuth;
    public byte[] newPinEnc;
    public byte[] pinHashEnc;

    /**
     * These are Boolean rather than boolean so that null can mean the key is absent; encode skips
     * a null one.
     */
    public Boolean getKeyAgreement;
    public Boolean getRetries;

    /**
     * Changes fields only when the input decodes to exactly one map. Keys that are not unsigned
     * integers, or that fall outside 1 to 8, are ignored, and a field whose key is absent keeps
     * its value. A value of an unexpected CBOR type throws ClassCastException; for example, a text
     * string under key 0x01 does this.
     */
    @Override
    public void decode(byte[] cbor) throws CborException {
        List<DataItem> dataItems = CborDecoder.decode(cbor);
        if (dataItems.size() == 1) {
            DataItem dataItem = dataItems.get(0);
            if (dataItem instanceof Map) {
                Map dataObject = (Map) dataItem;

                for (DataItem key : dataObject.getKeys()) {
                    if (key instanceof UnsignedInteger) {
                        int cborKey = ((UnsignedInteger) key).getValue().intValue();
                        // The value is fetched once per key and shared by whichever branch below
                        // matches.
                        DataItem cborValue = dataObject.get(key);

                        if (cborKey == 0x01) {
                            // pinProtocol
                            this.pinProtocol = ((UnsignedInteger) cborValue).getValue().intValue();
                        }
                        if (cborKey == 0x02) {
                            // subCmd
                            this.subCommand = ((UnsignedInteger) cborValue).getValue().intValue();
                        }

                        // The nested value is handed whole to CredentialPublicKey.decode.
                        if (cborKey == 0x03) {
                            // keyAgreement
                            this.keyAgreement = CredentialPublicKey.decode(cborValue);
                        }

                        if (cborKey == 0x04) {
                            // pinAuth
                            this.pinAuth = ((ByteString) cborValue).getBytes();
                        }

                        if (cborKey == 0x05) {
                            // newPinEnc
                            this.newPinEnc = ((ByteString) cborValue).getBytes();
                        }

                        if (cborKey == 0x06) {
                            // pinHashEnc
                            this.pinHashEnc = ((ByteString) cborValue).getBytes();
                        }

                        // True only when the value is the SimpleValue.TRUE instance; any other value gives
                        // false, so the field is never null once the key is present.
                        if (cborKey == 0x07) {
                            // getKeyAgreement
                            this.getKeyAgreement = ((SimpleValue) cborValue) == SimpleValue.TRUE;
                        }
                        if (cborKey == 0x08) {
                            // getRetries
                            this.getRetries = ((SimpleValue) cborValue) == SimpleValue.TRUE;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the map in key order 1 to 8 and serializes it into a fresh byte array. A null byte
     * field or Boolean just drops its key, so a request with only subCommand set to
     * CMD_GET_RETRIES encodes keys 0x01 and 0x02 alone.
     */
    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Map map = new Map();

        // pinProtocol
        UnsignedInteger protocolValue = new UnsignedInteger(this.pinProtocol);
        map.put(new UnsignedInteger(0x01), protocolValue);

        // subCmd
        UnsignedInteger cmd = new UnsignedInteger(this.subCommand);
        map.put(new UnsignedInteger(0x02), cmd);

        // keyAgreement
        if (this.keyAgreement != null) {
            // Whatever keyAgreement.encode returns is nested as the value of key 0x03.
            map.put(new UnsignedInteger(0x03), this.keyAgreement.encode());
        }

        // pinAuth
        if (this.pinAuth != null) {
            ByteString pinAuthValue = new ByteString(this.pinAuth);
            map.put(new UnsignedInteger(0x04), pinAuthValue);
        }

        // newPinEnc
        if (this.newPinEnc != null) {
            ByteString newPinEncValue = new ByteString(this.newPinEnc);
            map.put(new UnsignedInteger(0x05), newPinEncValue);
        }

        // pinHashEnc
        if (this.pinHashEnc != null) {
            ByteString pinHashEncValue = new ByteString(this.pinHashEnc);
            map.put(new UnsignedInteger(0x06), pinHashEncValue);
        }

        // getKeyAgreement
        if (this.getKeyAgreement != null) {
            // Null leaves the key out; true and false become SimpleValue.TRUE and SimpleValue.FALSE, which decode reads
            // back as the same value.
            map.put(new UnsignedInteger(0x07), this.getKeyAgreement ? SimpleValue.TRUE : SimpleValue.FALSE);
        }

        // getRetries
        if (this.getRetries != null) {
            map.put(new UnsignedInteger(0x08), this.getRetries ? SimpleValue.TRUE : SimpleValue.FALSE);
        }

        new CborEncoder(os).encode(map);

        return os.toByteArray();
    }
}
