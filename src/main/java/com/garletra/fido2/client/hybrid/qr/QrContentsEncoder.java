/*
 * Builds the QR payload for one operation when constructed, then checks and decrypts the BLE
 * advert sent back. Construction creates a key pair kept by CryptoUtil under a fixed alias, plus a
 * random 16-byte qrKey, encodes both into a CBOR map and turns it into initCode.
 * parseBleServiceData and verifyIntegrity derive 64 bytes from qrKey and check a 4-byte tag with
 * the second half. parseBleServiceData then decrypts with the first half and fills the identifier
 * fields and domain. deriveSharedKey and getEcdhPublicKey read the key pair through the same
 * alias.
 */
package com.garletra.fido2.client.hybrid.qr;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.SimpleValueType;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import app.noise.Hkdf;
import app.noise.X962Codec;

import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.FidoLogger;

import co.nstant.in.cbor.CborEncoder;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;

public class QrContentsEncoder extends QrContents {
    private static final String TAG = "QrContentsEncode";



    /**
     * Null when genQrInitBytes failed, because bytesToDigits returns null for null input.
     */
    public final String initCode;

    public byte[] plainAdvertData;



    public String domain;

    /**
     * A null operation leaves key 5 out of the map.
     */
    public QrContentsEncoder(Operation operation) {
        byte[] bytes = genQrInitBytes(operation);
        this.initCode = bytesToDigits(bytes);
        FidoLogger.info(TAG, TAG + ":initCode " + (initCode != null ? "generated" : "null"));
    }

    /**
     * The hash array holds a 16-byte identifier followed by a 4-byte tag. Returns true only when
     * the first 4 bytes of HMAC-SHA256 over the identifier match the tag; a mismatch or an HMAC
     * exception gives false. Nothing is decrypted here.
     */
    public boolean verifyIntegrity(byte[] hash) {
        byte[] eidKeys = Hkdf.hkdfWithoutSalt(qrKey, ByteUtils.intToBytesLittleEndian(1), 64);
        byte[] rcvKey = Arrays.copyOfRange(eidKeys, 32, eidKeys.length);
        byte[] rcvTunnelEid = new byte[16];
        ByteUtils.copyBytesTo(hash, 0, rcvTunnelEid, 0,
                rcvTunnelEid.length);
        byte[] receivedTag = new byte[4];
        ByteUtils.copyBytesTo(hash, rcvTunnelEid.length,
                receivedTag, 0, receivedTag.length);
        try {
            byte[] calculatedHash = CryptoUtil.hmacSha256(rcvKey, rcvTunnelEid);

            byte[] calculated = new byte[4];
            System.arraycopy(calculatedHash, 0, calculated, 0,
                    calculated.length);
            if (Arrays.equals(calculated, receivedTag)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public byte[] deriveSharedKey(ECPublicKey peerKey) {
        return CryptoUtil.genEcdhSecret("ecdh_qr_key", peerKey);
    }


    public final byte[] genQrInitBytes(QrContents.Operation operation) {
        FidoLogger.info(TAG, "genQrInitCode op:" + operation);

        Map map = new Map();

        // Any failure in key generation, lookup or encoding returns null, which leaves initCode
        // null.
        if (!CryptoUtil.generateEcdhKeyPair("ecdh_qr_key"))
            return null;

        ECPublicKey ecdhPublicKey = CryptoUtil.getEcdhPublicKey("ecdh_qr_key");
        if (ecdhPublicKey == null)
            return null;


        // The public key goes into the map in compressed point form.
        byte[] publicKey = X962Codec.encodeCompressed(ecdhPublicKey);
        if (publicKey == null)
            return null;
        FidoLogger.debug(TAG, "encodeQr publicKey:" + ByteUtils.toHex(publicKey));
        map.put(new UnsignedInteger(0), new ByteString(publicKey));

        // Kept on the object as well as in the map, since the advert-checking methods derive their
        // keys from it.
        this.qrKey = new byte[16];
        new SecureRandom().nextBytes(this.qrKey);
        FidoLogger.debug(TAG, "encodeQr qrKey generated");
        map.put(new UnsignedInteger(1), new ByteString(this.qrKey));


        int supportDomains = relayDomains.length;
        FidoLogger.debug(TAG, "encodeQr supportDomains:" + (supportDomains));
        map.put(new UnsignedInteger(2), new UnsignedInteger(supportDomains));

        // Seconds, not milliseconds.
        long timestamp = System.currentTimeMillis() / 1000;
        FidoLogger.debug(TAG, "encodeQr timestamp:" + timestamp);
        map.put(new UnsignedInteger(3), new UnsignedInteger(timestamp));

        // Always written as false.
        map.put(new UnsignedInteger(4), new SimpleValue(SimpleValueType.FALSE));

        if (operation != null)
            map.put(new UnsignedInteger(5), new UnicodeString(operation.toString()));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new CborEncoder(baos).encode(map);
        } catch (CborException e) {
            return null;
        }

        byte[] result = baos.toByteArray();
        FidoLogger.info(TAG, "genQrInitBytes result length:" + result.length);

        return result;
    }

    public byte[] getPlainAdvertData() {
        return plainAdvertData;
    }

    public String getInitCode() {
        return initCode;
    }

    public ECPublicKey getEcdhPublicKey() {
        return CryptoUtil.getEcdhPublicKey("ecdh_qr_key");
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Needs at least 20 bytes: a 16-byte ciphertext, then a 4-byte tag; any bytes after that are
     * ignored. The length is checked after the keys are derived.
     */
    public boolean parseBleServiceData(byte[] data) {
        FidoLogger.debug(TAG, "setBleServiceData:" + ByteUtils.toHex(data));

        byte[] eidKeys = Hkdf.hkdfWithoutSalt(qrKey, ByteUtils.intToBytesLittleEndian(1), 64);
        FidoLogger.debug(TAG, "setBleServiceData eidKeys derived");

        byte[] encryptKey = Arrays.copyOfRange(eidKeys, 0, 32);
        FidoLogger.debug(TAG, "setBleServiceData encryptKey derived");

        byte[] rcvKey = Arrays.copyOfRange(eidKeys, 32, eidKeys.length);

        byte[] encryptText = new byte[16];
        if (data.length < encryptText.length + 4) {
            return false;
        }
        ByteUtils.copyBytesTo(data, 0, encryptText, 0, encryptText.length);
        FidoLogger.debug(TAG, "setBleServiceData encryptText:" + ByteUtils.toHex(encryptText));

        byte[] receivedTag = new byte[4];
        ByteUtils.copyBytesTo(data, encryptText.length, receivedTag,
                0, receivedTag.length);
        FidoLogger.debug(TAG, "setBleServiceData integrityText:" + ByteUtils.toHex(receivedTag));
        try {
            byte[] calculatedHash = CryptoUtil.hmacSha256(rcvKey, encryptText);
            byte[] calculated = new byte[4];
            System.arraycopy(calculatedHash, 0, calculated, 0,
                    calculated.length);
            // The tag is checked before decrypting, so plainAdvertData and the identifiers change
            // only when it matches.
            if (!Arrays.equals(calculated, receivedTag)) {
                FidoLogger.debug(TAG, "setBleServiceData failed by integrity");
                return false;
            } else {
                FidoLogger.debug(TAG, "setBleServiceData decrypt with encryptKey");
                // One 16-byte block is decrypted: byte 0 is skipped, bytes 1–10 are clientId,
                // 11–13 routingId and 14–15 domainCode.
                this.plainAdvertData = CryptoUtil.aesDecryptEcbNoPadding(encryptKey, encryptText);
                FidoLogger.debug(TAG, "plainAdvertData:" + ByteUtils.toHex(this.plainAdvertData));

                this.clientId = new byte[10];
                ByteUtils.copyBytesTo(this.plainAdvertData, 1, clientId, 0, this.clientId.length);

                this.routingId = new byte[3];
                ByteUtils.copyBytesTo(this.plainAdvertData, 11, routingId, 0, this.routingId.length);

                this.domainCode = new byte[2];
                ByteUtils.copyBytesTo(this.plainAdvertData, 14, domainCode, 0, this.domainCode.length);
                // If decodeDomain throws, the catch returns false, but the fields set above keep
                // their values.
                this.domain = decodeDomain(this.domainCode);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
