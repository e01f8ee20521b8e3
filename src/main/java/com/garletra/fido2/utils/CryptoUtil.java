/*
 * Provides AES-CBC encryption and decryption without padding, HMAC-SHA256, SHA-256, and ECDH key
 * agreement on secp256r1. ECDH key pairs live in a static in-memory map keyed by alias and shared
 * by all callers in the process. genECDH creates and stores a pair, getECDHPubkey exposes its
 * public half, genECDHSecret combines its private half with a peer key, and deleteECDH drops it.
 * The ECDH methods signal failure with false or null, while the AES and hash methods let
 * exceptions propagate to the caller.
 */
package com.garletra.fido2.utils;

import app.util.FidoLogger;

import android.os.Build;

import androidx.annotation.Nullable;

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

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
    private static final String TAG = "CryptoUtil";
    /**
     * Maps alias to key pair. A later successful genECDH with the same alias replaces the earlier
     * pair.
     */
    private static final Map<String, KeyPair> ecdhMap = new HashMap<>();
    
    /**
     * With NoPadding, the length of aMessage must be a multiple of the 16-byte AES block, or
     * doFinal throws. For example, 32 bytes in gives 32 bytes out. The key length selects AES-128,
     * AES-192 or AES-256 (16, 24 or 32 bytes).
     */
    public static byte[] aesEncryptCbcNopadd(byte[] aKey, byte[] aMessage, @Nullable byte[] aKeyiv) throws Exception
    {
        FidoLogger.debug(TAG, "aesEncryptCbcNopadd start");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec secretKey = new SecretKeySpec(aKey, "AES");
        if(aKeyiv != null) {
            IvParameterSpec ips = new IvParameterSpec(aKeyiv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ips);
        } else {
            // With no IV given, a 16-byte zero IV is used, so both ends must pass null or the same
            // IV.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        }
        return cipher.doFinal(aMessage);
    }
    
    /**
     * Reverses aesEncryptCbcNopadd when given the same key and IV, or null for both. No padding is
     * removed, so the output is exactly as long as the input.
     */
    public static byte[] aesDecryptCbcNopadd(byte[] aKey, byte[] aMessage, @Nullable byte[] aKeyiv) throws Exception
    {
        FidoLogger.debug(TAG, "aesDecryptCbcNopadd start");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec secretKey = new SecretKeySpec(aKey, "AES");
        if(aKeyiv != null) {
            IvParameterSpec ips = new IvParameterSpec(aKeyiv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ips);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        }
        return cipher.doFinal(aMessage);
    }
    
    /**
     * Returns the 32-byte HMAC-SHA256 tag of aMessage under aKey.
     */
    public static byte[] hmacSha256(byte[] aKey, byte[] aMessage) throws Exception
    {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(aKey, "HmacSHA256");
        sha256_HMAC.init(secret_key);
        return sha256_HMAC.doFinal(aMessage);
    }
    
    public static byte[] sha256(byte[] aMessage) throws Exception
    {
        // Returns the 32-byte digest, and any provider exception propagates.
        MessageDigest sha256 = MessageDigest.getInstance("SHA256");
        return sha256.digest(aMessage);
    }
    
    /**
     * Returns true only if a pair was stored under aAlias and has now been removed. An unknown
     * alias gives false.
     */
    public static boolean deleteECDH(String aAlias)
    {
        FidoLogger.debug(TAG, "deleteECDH start");
        boolean result = false;
        KeyPair delKeyPair = null;
        delKeyPair = ecdhMap.get(aAlias);
        if(delKeyPair != null) {
            ecdhMap.remove(aAlias);
            result = true;
        }
        FidoLogger.debug(TAG, "deleteECDH result:" + result);
        return result;
    }
    
    /**
     * Generates a fresh P-256 pair and stores it under aAlias. It returns false below API 23 or
     * when generation fails, and in those cases any earlier pair for that alias stays in place.
     */
    public static boolean genECDH(String aAlias)
    {
        FidoLogger.debug(TAG, "generateECDH start");
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            FidoLogger.debug(TAG, "generateECDH failed by < M");
            return result;
        }
        KeyPair keyPair = null;
        try
        {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
            ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1");
            keyGen.initialize(ecSpec);
            keyPair = keyGen.generateKeyPair();
            if(keyPair != null) {
                result = true;
                ecdhMap.put(aAlias, keyPair);
            } else { // give up
                FidoLogger.error(TAG, "generateECDH failed with null!");
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            FidoLogger.errorWithCause(TAG, "generateECDH NoSuchAlgorithmException", e);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
            FidoLogger.errorWithCause(TAG, "generateECDH InvalidAlgorithmParameterException", e);
        }
        FidoLogger.debug(TAG, "generateECDH result:" + result);
        return result;
    }
    
    /**
     * Returns null when no pair is stored under aAlias.
     */
    public static ECPublicKey getECDHPubkey(String aAlias)
    {
        FidoLogger.debug(TAG, "getECDHPubkey start");
        KeyPair keyPair = ecdhMap.get(aAlias);
        if(keyPair != null) {
            FidoLogger.debug(TAG, "getECDHPubkey exist");
            return (ECPublicKey)keyPair.getPublic();
        }
        return null;
    }
    
    /**
     * Derives the shared secret from the stored private key and aOtherKey. For P-256 this is 32
     * bytes, the x-coordinate of the shared point. It returns null for an unknown alias or when
     * the peer key is rejected.
     */
    public static byte[] genECDHSecret(String aAlias, PublicKey aOtherKey)
    {
        FidoLogger.debug(TAG, "genECDHSecret start");
        byte[] result = null;
        KeyPair keyPair = ecdhMap.get(aAlias);
        if(keyPair != null) {
            ECPrivateKey ecPrivateKey = (ECPrivateKey)keyPair.getPrivate();
            try
            {
                KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                keyAgreement.init(ecPrivateKey);
                // Passing true marks this as the last and only phase, as two-party ECDH needs.
                keyAgreement.doPhase(aOtherKey, true);
                result = keyAgreement.generateSecret();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
                FidoLogger.errorWithCause(TAG, "NoSuchAlgorithmException", e);
            }
            catch (InvalidKeyException e)
            {
                e.printStackTrace();
                FidoLogger.errorWithCause(TAG, "InvalidKeyException", e);
            }
        }
        FidoLogger.debug(TAG, "genECDHSecret generate result:" + result);
        return result;
    }
}
