/*
 * Holds the reply to a client PIN command as one status byte. When the status is 0, a CBOR map
 * follows, with key 1 for keyAgreement, 2 for pinToken and 3 for retries. decode splits the byte
 * array into status and body, and encode rebuilds the same layout from the fields.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.param.model.CredentialPublicKey;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class AuthenticatorClientPinResponse extends Response {
    // keyAgreement
    public CredentialPublicKey keyAgreement;

    // pinToken
    public byte[] pinToken;

    // get_retries
    public Integer retries;

    /**
     * Null input changes nothing, and an empty array leaves status as it was. A non-zero status
     * skips the body entirely, so {0x31, ...} sets status to 0x31 and leaves every other field
     * untouched.
     */
    public void decode(byte[] cbor) throws CborException {
        if (cbor != null) {
            int cborLen = cbor.length;

            if (cborLen > 0) {
                this.status = cbor[0];
            }

            if (cborLen > 1 && this.status == 0) {
                // The body is everything after the status byte, so 10 input bytes give a 9-byte
                // CBOR body.
                byte[] cborData = new byte[cborLen - 1];
                System.arraycopy(cbor, 1, cborData, 0, cborData.length);

                List<DataItem> dataItems = CborDecoder.decode(cborData);

                // Only a body that is exactly one map is read; non-integer keys and integer keys
                // other than 1 to 3 are ignored.
                if (dataItems.size() == 1) {
                    DataItem dataItem = dataItems.get(0);
                    if (dataItem instanceof Map) {
                        Map dataObject = (Map) dataItem;
                        for (DataItem key : dataObject.getKeys()) {
                            if (key instanceof UnsignedInteger) {
                                int cborKey = ((UnsignedInteger) key).getValue().intValue();
                                DataItem cborValue = dataObject.get(key);

                                if (cborKey == 0x01) {
                                    // keyAgreement
                                    this.keyAgreement = CredentialPublicKey.decode(cborValue);
                                }

                                if (cborKey == 0x02) {
                                    // Pin Token
                                    this.pinToken = ((ByteString) cborValue).getBytes();
                                }

                                if (cborKey == 0x03) {
                                    // Retries
                                    this.retries = ((UnsignedInteger) cborValue).getValue().intValue();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For a non-zero status the fields are ignored and only the status byte is returned.
     */
    @Override
    public byte[] encode() throws CborException {
        if (this.status == 0) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            Map map = new Map();

            // keyAgreement

            if (this.keyAgreement != null) {
                map.put(new UnsignedInteger(0x01), this.keyAgreement.encode());
            }

            // pin token
            if (this.pinToken != null) {
                ByteString pinTokenValue = new ByteString(this.pinToken);
                map.put(new UnsignedInteger(0x02), pinTokenValue);
            }

            // retries
            if (this.retries != null) {
                // retries is an Integer, so null means no count, and the key is then left out.
                UnsignedInteger retriesValue = new UnsignedInteger(this.retries.intValue());
                map.put(new UnsignedInteger(0x03), retriesValue);
            }

            new CborEncoder(os).encode(map);

            byte[] cborData = os.toByteArray();
            // The buffer is allocated to exactly the status plus the body, so array() returns the
            // whole backing array with no trailing space.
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
