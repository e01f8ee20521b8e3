/*
 * Decodes a CBOR extension into a CertTransResult. A single top-level map supplies an alias name
 * and a Base64 payload, and that payload is then walked as a little-endian sequence of
 * tag-length-value records using TlvHelper.readHeader. Each call returns a new result whose fields
 * keep their defaults unless matching entries appear.
 */
package app.cert;

import android.text.TextUtils;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.AkException;

import co.nstant.in.cbor.CborDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import app.util.ByteUtils;
import app.util.FidoLogger;

public class CertTransResult {
    public boolean enabled = false;
    public String tlvText;
    public String rpAliasName;

    private static final String TAG = "CertTrans";

    public static CertTransResult parse(byte[] extension) throws AkException {
        FidoLogger.debug(TAG, "getCertTrans");

        final CertTransResult result = new CertTransResult();

        String p7Str = null;
        List<DataItem> dataItems = null;

        try {
            dataItems = CborDecoder.decode(extension);
        } catch (CborException e) {
            // Malformed CBOR is rethrown as AkException with code 18, without the original
            // exception attached.
            throw new AkException((byte) 18);
        }

        // Only a decode of exactly one item, and that item a map, is accepted; anything else, even
        // an empty decode, throws with code 16.
        if (dataItems.size() == 1 && dataItems.get(0) instanceof Map) {
            Map cborMap = (Map) dataItems.get(0);
            for (DataItem key : (Collection<DataItem>) cborMap.getKeys()) {
                if (key instanceof UnicodeString) {
                    UnicodeString keyItem = (UnicodeString) key;
                    DataItem valueItem = cborMap.get(key);
                    if (!(valueItem instanceof UnicodeString)) {
                        continue;
                    }
                    if (keyItem.getString().equals("p7SourceData")) {
                        p7Str = ((UnicodeString) valueItem).getString();
                    }

                    if (keyItem.getString().equals("rpAliasName")) {
                        result.rpAliasName = ((UnicodeString) valueItem).getString();
                    }
                }
            }
        } else {
            FidoLogger.error(TAG, "certExtension cbor not fit request");
            throw new AkException((byte) 16, "CertTrans parsing cbor error");
        }

        // With no payload, or an empty one, only the alias is filled and enabled stays false.
        if (TextUtils.isEmpty(p7Str)) {
            FidoLogger.info(TAG, "certExtension p7 empty , don't need trans");
            return result;
        }

        ByteBuffer p7AsPkCS7  = ByteBuffer.wrap(ByteUtils.base64Decode(p7Str));
        // Tags and lengths are then read low byte first, e.g. bytes 0x10 0x00 give 16.
        p7AsPkCS7.order(ByteOrder.LITTLE_ENDIAN);
        TlvHelper.TlvHeader sequenceHeader = TlvHelper.readHeader(p7AsPkCS7);

        // A bad outer header comes back as tag 0, length -1 and never matches. After a match, the
        // loop runs to the end of the buffer, not to the outer length.
        if (sequenceHeader.getTag() == -30207) {
            while (p7AsPkCS7.hasRemaining()) {
                TlvHelper.TlvHeader header = TlvHelper.readHeader(p7AsPkCS7);
                // readHeader reports a truncated or oversized record as length -1, which ends the
                // walk and keeps the fields found so far.
                if (header.getLength() < 0) {
                    break;
                }
                switch (header.getTag()) {
                    case -30206:
                        p7AsPkCS7.get(new byte[header.getLength()]);
                        // skip this data
                        break;
                    case -30204:
                        final byte[] body = new byte[header.getLength()];
                        p7AsPkCS7.get(body);
                        result.tlvText = new String(body);
                        break;
                    case -30205:
                        // Reads two bytes right after the header, whatever that header's length;
                        // enabled only when they form the value 1.
                        if (p7AsPkCS7.remaining() < 2) {
                            return result;
                        }
                        result.enabled = p7AsPkCS7.getShort() == 1;
                        break;
                    default:
                        // Skips unknown records by their length, which readHeader has already
                        // checked against what remains.
                        p7AsPkCS7.position(p7AsPkCS7.position() + header.getLength());
                        break;
                }
            }
        }
        return result;
    }

    public String getRpAliasName() {
        return rpAliasName;
    }

    public String getTlvText() {
        return tlvText;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
