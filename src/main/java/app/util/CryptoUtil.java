/*
 * Wraps JCE primitives for the rest of the app: AES in CBC or ECB mode without padding,
 * HMAC-SHA256, MD5 and SHA-256 digests, and ECDH over the secp256r1 curve. ECDH key pairs live in
 * one static map keyed by a caller-chosen id. For a given id, generateEcdhKeyPair must run before
 * genEcdhSecret or getEcdhPublicKey, which return null when no pair is stored. The AES methods
 * throw the JCE checked exceptions to the caller, while the ECDH methods log failures and report
 * them through a false or null result.
 */
package app.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {
    /**
     * Holds each id's KeyPair as a raw Object value, so readers cast it back to KeyPair. A later
     * put with the same id replaces the earlier pair, and nothing in this class removes entries.
     */
    public static final Map ecdhKeyPairs = new HashMap();

    /**
     * With NoPadding, in must be a multiple of 16 bytes, secret 16,
     * 24 or 32 bytes, and a non-null iv 16 bytes. Otherwise the Cipher throws.
     */
    public static byte[] aesDecryptCbcNoPadding(byte[] secret, byte[] in, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        FidoLogger.debug("CryptoUtil", "aesDecryptCbcNopadd start");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(secret, "AES");
        // A null iv means an all-zero IV.
        if (iv != null) {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
        }
        return cipher.doFinal(in);
    }

    /**
     * The output length equals the input length, because no padding
     * is added. For example, 32 bytes in gives 32 bytes out.
     */
    public static byte[] aesEncryptCbcNoPadding(byte[] secret, byte[] in, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        FidoLogger.debug("CryptoUtil", "aesEncryptCbcNopadd start");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(secret, "AES");
        // The same IV, or null on both sides, must be given to aesDecryptCbcNoPadding for the
        // round trip to return the original bytes.
        if (iv != null) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
        }
        return cipher.doFinal(in);
    }

    /**
     * ECB decrypts each 16-byte block on its own with the same key, so in must be a multiple of 16
     * bytes and no IV is used.
     */
    public static byte[] aesDecryptEcbNoPadding(byte[] secret, byte[] in) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        FidoLogger.debug("CryptoUtil", "aesEncryptEcbNopadd start");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));
        return cipher.doFinal(in);
    }

    /**
     * Identical 16-byte plaintext blocks give identical ciphertext blocks, because ECB does not
     * chain blocks together.
     */
    public static byte[] aesEncryptEcbNoPadding(byte[] secret, byte[] in) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        FidoLogger.debug("CryptoUtil", "aesEncryptEcbNopadd start");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
        return cipher.doFinal(in);
    }

    /**
     * Returns true only when a pair was created and stored under keyId, and false when the
     * provider lacks EC or the curve.
     */
    public static boolean generateEcdhKeyPair(String keyId) {
        FidoLogger.debug("CryptoUtil", "generateECDH start");
        boolean ret = false;
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            if (keyPair == null) {
                FidoLogger.error("CryptoUtil", "generateECDH failed with null!");
            } else {
                ret = true;
                ecdhKeyPairs.put(keyId, keyPair);
            }
        } catch (NoSuchAlgorithmException e) {
            FidoLogger.errorWithCause("CryptoUtil", "generateECDH NoSuchAlgorithmException", e);
        } catch (InvalidAlgorithmParameterException e) {
            FidoLogger.errorWithCause("CryptoUtil", "generateECDH InvalidAlgorithmParameterException", e);
        }
        FidoLogger.debug("CryptoUtil", "generateECDH result:" + ret);
        return ret;
    }

    /**
     * Combines the stored private key for keyId with the peer's public key in one final phase.
     * Returns null when no pair exists for keyId, when the provider lacks ECDH, or when the peer
     * key is rejected.
     */
    public static byte[] genEcdhSecret(String keyId, PublicKey key) {
        byte[] ret;
        FidoLogger.debug("CryptoUtil", "genECDHSecret start");
        KeyPair keyPair = (KeyPair) ecdhKeyPairs.get(keyId);
        if (keyPair != null) {
            ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
            try {
                KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                keyAgreement.init(privateKey);
                keyAgreement.doPhase(key, true);
                // On secp256r1 the raw shared secret is the 32-byte x-coordinate of the shared
                // point, returned without hashing.
                ret = keyAgreement.generateSecret();
            } catch (NoSuchAlgorithmException e) {
                FidoLogger.errorWithCause("CryptoUtil", "NoSuchAlgorithmException", e);
                ret = null;
            } catch (InvalidKeyException e) {
                FidoLogger.errorWithCause("CryptoUtil", "InvalidKeyException", e);
                ret = null;
            }
        } else {
            ret = null;
        }
        FidoLogger.debug("CryptoUtil", "genECDHSecret generate result:" + ret);
        return ret;
    }

    /**
     * Returns null when generateEcdhKeyPair has not stored a pair for keyId.
     */
    public static ECPublicKey getEcdhPublicKey(String keyId) {
        FidoLogger.debug("CryptoUtil", "getECDHPubkey start");
        KeyPair ecdhKeyPair = (KeyPair) ecdhKeyPairs.get(keyId);
        if (ecdhKeyPair != null) {
            FidoLogger.debug("CryptoUtil", "getECDHPubkey exist");
            return (ECPublicKey) ecdhKeyPair.getPublic();
        }
        return null;
    }

    public static byte[] hmacSha256(byte[] key, byte[] message) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        return hmac.doFinal(message);
    }

    /**
     * The 16-byte MD5 digest is handed to ByteUtils.base64Encode, so the string's alphabet and
     * padding are set there.
     */
    public static String md5Base64Url(byte[] message) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        return ByteUtils.base64Encode(digest.digest(message));
    }

    public static byte[] sha256(byte[] message) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA256");
        return digest.digest(message);
    }
}
