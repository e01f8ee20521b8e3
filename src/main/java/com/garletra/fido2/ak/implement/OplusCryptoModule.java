/*
 * Encrypts and decrypts byte arrays with an AES-256-GCM key kept in the Android Keystore under the
 * fixed alias "ks_cred_store_key". encrypt returns the UTF-8-free default-charset bytes of a JSON
 * KeyEncryptPack: hex ciphertext plus an algInfo field that itself holds the JSON of an AlgInfo
 * with hex IV, tag and additional authenticated data. decrypt parses both JSON layers, rejoins
 * ciphertext and tag, and verifies them with the same additional data. The key is created on first
 * encrypt through getOrCreateKey; decrypt throws if it is absent. Errors surface as
 * AuthenticatorException with code 127.
 */
package com.garletra.fido2.ak.implement;

import android.annotation.SuppressLint;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.garletra.fido2.ak.sdk.exception.AuthenticatorException;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import auth.model.CipherOperations;

import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.GsonUtil;

public class OplusCryptoModule implements CipherOperations {

    @Override
    public byte[] decrypt(byte[] data, byte[] key) throws AuthenticatorException {
        try {
            FidoLogger.debug("OplusCryptoModule", "decryptData len:" + data.length);
            // Decoded with the platform default charset, the same charset encrypt uses when
            // turning the JSON into bytes.
            KeyEncryptPack pack = KeyEncryptPack.build(new String(data));

            // A null parse result returns null instead of throwing; AuthenticatorStore.load
            // answers null by erasing its database.
            if (pack == null) {
                return null;
            }

            // algInfo is stored as a JSON string inside the outer JSON, so it needs its own parse.
            KeyEncryptPack.AlgInfo aes = KeyEncryptPack.AlgInfo.build(pack.getAlgInfo());

            if (aes == null) {
                FidoLogger.error("OplusCryptoModule", "parse to json failed");
                throw new AuthenticatorException((byte) 127, "parse to json failed");
            }

            byte[] aad = ByteUtils.hexToBytes(aes.getAad());
            byte[] tag = ByteUtils.hexToBytes(aes.getTag());
            byte[] iv = ByteUtils.hexToBytes(aes.getIv());
            byte[] decryptData = ByteUtils.hexToBytes(pack.getEncryptData());

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore provider takes no input stream; load(null) just initializes it.
            keyStore.load(null);
            // decrypt never creates the key, since data encrypted under a different key could not
            // be verified anyway.
            if (!keyStore.containsAlias("ks_cred_store_key")) {
                FidoLogger.error("OplusCryptoModule", "key alias not exist");
                throw new AuthenticatorException((byte) 127, "no key found");
            }

            SecretKey secretKey = (SecretKey) keyStore.getKey("ks_cred_store_key", null);
            // The 128-bit tag length matches the 16-byte tag that encrypt splits off.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            @SuppressLint("GetInstance")
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            cipher.updateAAD(aad);
            // Java's GCM decryption expects the tag appended to the ciphertext; for example a
            // 40-byte body and 16-byte tag form a 56-byte input. doFinal throws if the data, tag
            // or additional data were altered, and that becomes code 127 below.
            byte[] orig = new byte[decryptData.length + tag.length];
            System.arraycopy(decryptData, 0, orig, 0, decryptData.length);
            System.arraycopy(tag, 0, orig, decryptData.length, tag.length);

            return cipher.doFinal(orig);
        } catch (AuthenticatorException authenticatorException) {
            FidoLogger.error("OplusCryptoModule", authenticatorException.getMessage());
            throw authenticatorException;
        } catch (Exception e) {
            FidoLogger.error("OplusCryptoModule", e.getMessage());
            throw new AuthenticatorException((byte) 127, e.getMessage());
        }
    }

    /**
     * Returns the existing key under aliasName or generates a 256-bit AES key limited to GCM with
     * no padding, for both encryption and decryption. Because the spec leaves randomized
     * encryption at its default, the keystore chooses the IV itself, so encrypt must read it back
     * from the cipher rather than supply one.
     */
    public static SecretKey getOrCreateKey(String aliasName) throws AuthenticatorException {
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            SecretKey key;

            if (keystore.containsAlias(aliasName)) {
                // Get the existing key from the keystore
                key = (SecretKey) keystore.getKey(aliasName, null);
            } else {
                // Generate a new key and store it in the keystore
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(aliasName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
                builder.setKeySize(256);
                builder.setBlockModes("GCM");
                builder.setEncryptionPaddings("NoPadding");
                keyGenerator.init(builder.build());
                key = keyGenerator.generateKey();
            }
            return key;
        } catch (Exception e) {
            throw new AuthenticatorException((byte) 127, e.getMessage());
        }
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key) throws AuthenticatorException {
        FidoLogger.debug("OplusCryptoModule", "aesGcmEncryptByKeystore enter");
        String aesKeyName = "ks_cred_store_key";
        FidoLogger.debug("OplusCryptoModule", "key alias:" + aesKeyName);
        FidoLogger.debug("OplusCryptoModule", "encrypt data size:" + data.length);

        // A fresh random 16-byte value per call, bound into the tag as additional authenticated
        // data and stored in hex next to the ciphertext.
        byte[] aad = new byte[16]; // 初始化为16 字节的aad
        byte[] aes_tag = new byte[16]; // GCM authentication tag
        try {
            new SecureRandom().nextBytes(aad); // 随机
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey;

            // getOrCreateKey checks the alias again and generates the key only if it is still
            // missing.
            if (!keyStore.containsAlias(aesKeyName)) { // key is not exit
                FidoLogger.debug("OplusCryptoModule", "gen AES Key");
                secretKey = getOrCreateKey(aesKeyName);
            } else {
                FidoLogger.debug("OplusCryptoModule", "get AES Key");
                // key is exit,return key
                secretKey = (SecretKey) keyStore.getKey(aesKeyName, null);
            }
            @SuppressLint("GetInstance") Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            cipher.updateAAD(aad);
            byte[] cipherText = cipher.doFinal(data);
            int len = cipherText.length;
            // doFinal returns the body followed by the 16-byte tag; for example 100 bytes of input
            // give 116 bytes, split into a 100-byte body and the last 16 bytes as tag.
            int cipherTextLen = len - 16;
            byte[] cipherBody = new byte[cipherTextLen];
            // extract data from doFinal Cipher result
            System.arraycopy(cipherText, 0, cipherBody, 0, cipherTextLen);
            System.arraycopy(cipherText, cipherTextLen, aes_tag, 0, 16);

            KeyEncryptPack.AlgInfo aes = new KeyEncryptPack.AlgInfo();
            aes.setAlg("AES/GCM/NoPadding");
            aes.setAad(ByteUtils.toHex(aad));
            aes.setTag(ByteUtils.toHex(aes_tag));
            // The IV comes from the keystore at init and must be stored, since decrypt needs it to
            // rebuild the GCMParameterSpec.
            byte[] iv = cipher.getIV();
            FidoLogger.debug("OplusCryptoModule", "ks iv:" + ByteUtils.toHex(iv));

            aes.setIv(ByteUtils.toHex(iv));
            KeyEncryptPack pack = new KeyEncryptPack();
            pack.setEncryptData(ByteUtils.toHex(cipherBody));
            // algInfo is stored as JSON text, not as a nested object, which is why decrypt parses
            // it a second time.
            pack.setAlgInfo(aes.toString());
            FidoLogger.debug("OplusCryptoModule", "wrap pack algInfo:" + GsonUtil.toJson(aes));
            FidoLogger.debug("OplusCryptoModule", "wrap pack:" + GsonUtil.toJson(pack));


            return GsonUtil.toJson(pack).getBytes();
        } catch (AuthenticatorException exception) {
            // AuthenticatorException passes through unchanged; any other exception is wrapped with
            // code 127 and its message.
            FidoLogger.error("OplusCryptoModule", exception.getMessage());
            throw exception;
        } catch (Exception e) {
            FidoLogger.error("OplusCryptoModule", e.getMessage());
            throw new AuthenticatorException((byte) 127, e.getMessage());
        }
    }

    @Keep
    public static class KeyEncryptPack {

        @Keep
        public static class AlgInfo {
            private String alg;
            private String key;
            private String iv;
            private String tag;
            private String aad;

            public static AlgInfo build(String json) {
                return GsonUtil.fromJson(json, AlgInfo.class);
            }

            public String getAad() {
                return aad;
            }

            public String getAlg() {

                return alg;
            }

            public String getIv() {
                return iv;
            }

            public String getKey() {
                return key;
            }

            public String getTag() {
                return tag;
            }

            public void setAad(String aad) {
                this.aad = aad;
            }

            public void setAlg(String alg) {
                this.alg = alg;
            }

            public void setIv(String iv) {
                this.iv = iv;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setTag(String tag) {
                this.tag = tag;
            }

            @NonNull
            @Override
            public String toString() {
                return GsonUtil.toJson(this);
            }
        }

        /**
         * Holds the JSON text of an AlgInfo, produced by AlgInfo.toString.
         */
        private String algInfo;
        private String encryptData;

        public static KeyEncryptPack build(String json) {
            return GsonUtil.fromJson(json, KeyEncryptPack.class);
        }

        public String getAlgInfo() {
            return algInfo;
        }

        public String getEncryptData() {
            return encryptData;
        }

        public void setAlgInfo(String algInfo) {
            this.algInfo = algInfo;
        }

        public void setEncryptData(String encryptData) {
            this.encryptData = encryptData;
        }

        @NonNull
        @Override
        public String toString() {
            return GsonUtil.toJson(this);
        }
    }
}
