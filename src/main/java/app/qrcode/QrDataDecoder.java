/*
 * Builds the 20-byte BLE service data for a hybrid FIDO2 connection, and checks a FIDO: QR URI.
 * setQrKey must run first: it fills the random nonce, the salt and the payload. buildPlaintext
 * packs those into one 16-byte block. buildBleServiceData derives AES and HMAC keys from the
 * inherited qrKey, encrypts that block and appends a truncated MAC. decodeQrUri works apart from
 * these and feeds only the URI's first path segment to the inherited digitsToBytes and parseQr.
 */
package app.qrcode;

import android.net.Uri;

import com.garletra.fido2.client.hybrid.qr.QrContents;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import app.noise.Hkdf;
import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.FidoLogger;

public class QrDataDecoder extends QrContents {
    private static final String TAG = "QrDataDecode";

    /**
     * This side's advert plaintext parts (set by setQrKey): the connection nonce, the routing id
     * and the tunnel server's domain code; plaintext is what buildPlaintext made of them.
     */
    public byte[] nonce;
    public byte[] salt;
    /**
     * Holds the array passed to setQrKey by reference. buildPlaintext leaves room for exactly 2
     * bytes of it.
     */
    public byte[] payload;
    public byte[] plaintext;

    /**
     * Returns false for a null URI, for a scheme other than FIDO in any letter case, or for a URI
     * with no path segments. Otherwise it returns the outcome of the inherited conversion and
     * parse.
     */
    public boolean decodeQrUri(Uri qrUri) {
        FidoLogger.info(TAG, "decode");

        if (qrUri == null || !"FIDO".equalsIgnoreCase(qrUri.getScheme())) {
            FidoLogger.error(TAG, "decode failed by qrUri or scheme error");
            return false;
        }

        List<String> pathSegments = qrUri.getPathSegments();
        if (pathSegments == null || pathSegments.isEmpty()) {
            FidoLogger.error(TAG, "decode failed by qrUri path error");
            return false;
        }

        // Only the first path segment is decoded; any further segments are ignored.
        // Digits that make no whole byte count give no contents.
        byte[] qrContent = digitsToBytes(pathSegments.get(0));
        boolean isSuccess = qrContent != null && parseQr(qrContent);
        FidoLogger.info(TAG, "decode isSuccess=" + isSuccess);
        return isSuccess;
    }

    public byte[] buildBleServiceData() {
        // HKDF with no salt and with info set to the integer 1 in little-endian form gives 64
        // bytes. The first 32 bytes become the AES key and the last 32 the HMAC key, so the two
        // keys never overlap.
        byte[] eidAndBroadcastKeys = Hkdf.hkdfWithoutSalt(qrKey,
                ByteUtils.intToBytesLittleEndian(1),
                64);

        byte[] encryptKey = Arrays.copyOfRange(eidAndBroadcastKeys,
                0, 32);

        byte[] checkSumKey = Arrays.copyOfRange(eidAndBroadcastKeys,
                32, eidAndBroadcastKeys.length);

        // Needs setQrKey to have run first; otherwise nonce, salt or payload is null and
        // buildPlaintext throws.
        byte[] plainText = buildPlaintext();
        FidoLogger.debug(TAG, "getBleServiceData plaintext:" + ByteUtils.toHex(plainText));

        byte[] encryptText;
        try {
            // ECB without padding works here because the plaintext is exactly one 16-byte AES
            // block, so the ciphertext is also 16 bytes. Any crypto failure returns null rather
            // than partial data.
            encryptText = CryptoUtil.aesEncryptEcbNoPadding(encryptKey, plainText);
            FidoLogger.debug(TAG, "getBleServiceData encryptText:" + ByteUtils.toHex(encryptText));
        } catch (Exception e) {
            return null;
        }
        byte[] integrityText = new byte[4];

        try {
            byte[] integrityFullText = CryptoUtil.hmacSha256(checkSumKey, encryptText);
            // Only the first 4 of the 32 HMAC bytes are kept, and the MAC is taken over the
            // ciphertext, not the plaintext.
            System.arraycopy(integrityFullText, 0, integrityText,
                    0, 4);
            FidoLogger.info(TAG, "getBleServiceData integrityText:" +
                    ByteUtils.toHex(integrityText) + " integrityFullText:" +
                    ByteUtils.toHex(integrityFullText));
        } catch (Exception e) {
            return null;
        }
        // 16 ciphertext bytes plus 4 MAC bytes fill the 20-byte buffer exactly, so array() returns
        // the whole result with no slack.
        ByteBuffer finalData = ByteBuffer.allocate(20);
        finalData.put(encryptText);
        finalData.put(integrityText);
        byte[] array = finalData.array();
        FidoLogger.debug(TAG, "getBleServiceData result:" + ByteUtils.toHex(array));
        return array;
    }

    public void setQrKey(byte[] qrKey) {
        // Each call draws a fresh nonce and salt, so two calls with the same key give different
        // plaintexts and different service data.
        SecureRandom rand = new SecureRandom();
        nonce = new byte[10];
        rand.nextBytes(nonce);
        salt = new byte[3];
        rand.nextBytes(salt);
        payload = qrKey;
    }

    public final byte[] buildPlaintext() {
        // The layout is one zero byte, then 10 nonce bytes, 3 salt bytes and the payload; a 2-byte
        // payload gives 1 + 10 + 3 + 2 = 16. A longer payload throws BufferOverflowException, and
        // a shorter one leaves zero bytes at the end.
        ByteBuffer plaintext = ByteBuffer.allocate(16);
        plaintext.put((byte) 0);
        plaintext.put(nonce);
        plaintext.put(salt);
        plaintext.put(payload);
        // The result is also kept in the plaintext field, which is replaced on every call.
        this.plaintext = plaintext.array();
        return this.plaintext;
    }
}
