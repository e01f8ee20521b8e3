/*
 * Holds the traffic keys and per-direction counters produced by a hybrid handshake, and uses them
 * to seal and open messages with AES-GCM. Subclasses run the handshake and fill state, sendKey and
 * receiveKey. After that, encrypt and decrypt each advance their own counter, so both peers must
 * handle messages in the same order for their nonces to match. isReady reports whether a handshake
 * has produced both keys.
 */
package com.garletra.fido2.client.hybrid;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.noise.SymmetricState;
import app.util.ByteUtils;
import app.util.FidoLogger;

public abstract class HybridCrypto {
    // Shared members
    public SymmetricState state = null;
    public byte[] receiveKey = null;
    public byte[] sendKey = null;
    public byte[] handshakeHash = null;
    /**
     * Send and receive counters; each becomes bytes 8 to 11 of the 12-byte GCM nonce, and the
     * first eight nonce bytes stay zero.
     */
    public int s_write_counter = 0;
    public int s_read_counter = 0;


    // Encrypt a message with the send key.
    public byte[] encrypt(byte[] plaintext) {
        FidoLogger.debug("HybridCrypto", "encrypt:" + ByteUtils.toHex(plaintext));
        //padding =  32-(plaintext.len % 32) && if len is 0 , padding is 32
        int padding = 32 - (plaintext.length % 32);
        // 加密前明文的封包
        byte[] paddedPlaintext = new byte[plaintext.length + padding];
        System.arraycopy(plaintext, 0, paddedPlaintext, 0, plaintext.length);
        // Example: a 10-byte message gets padding 22, giving 32 bytes whose last byte is 21;
        // decrypt reads that byte back to recover the length.
        paddedPlaintext[paddedPlaintext.length - 1] = (byte) (padding - 1);
        // iv包装
        byte[] iv = new byte[12];
        System.arraycopy(ByteUtils.intToBytesBigEndianAlt(s_write_counter), 0, iv, 8, 4);
        // The counter moves on before encryption runs, so a failed call still uses up its nonce
        // value.
        s_write_counter++;
        SecretKeySpec secretKeySpec = new SecretKeySpec(sendKey, "AES");
        AlgorithmParameterSpec paramSpec = new GCMParameterSpec(128, iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, paramSpec);
            cipher.updateAAD(new byte[0]);
            byte[] ciphertext = cipher.doFinal(paddedPlaintext);
            FidoLogger.debug("HybridCrypto", "encrypt ciphertext:" + ByteUtils.toHex(ciphertext));
            return ciphertext;
        } catch (Exception e) {
            return null;
        }
    }

    // Decrypt a message with the receive key.
    public byte[] decrypt(byte[] ciphertext) {
        FidoLogger.debug("HybridCrypto", "decrypt:" + ByteUtils.toHex(ciphertext));
        // 构建iv：默认iv是12Byte,其中计数器占用的是iv的第9-12byte
        byte[] iv = new byte[12];
        byte[] counterBytes = ByteUtils.intToBytesBigEndianAlt(s_read_counter);
        System.arraycopy(counterBytes, 0, iv, 8, 4);
        FidoLogger.debug("HybridCrypto", "decrypt readCounter=" + s_read_counter + " counterBytes:" + ByteUtils.toHex(counterBytes));
        // Advanced before the tag is checked, so a rejected message still shifts the counter
        // expected for the next one.
        s_read_counter++;
        SecretKeySpec secretKeySpec = new SecretKeySpec(receiveKey, "AES");
        AlgorithmParameterSpec paramSpec = new GCMParameterSpec(128, iv);

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, paramSpec);
            cipher.updateAAD(new byte[0]);
            byte[] paddedPlaintext = cipher.doFinal(ciphertext);
            FidoLogger.debug("HybridCrypto", "decrypt paddedPlainText:" + ByteUtils.toHex(paddedPlaintext));
            // The last byte holds the padding length
            if (paddedPlaintext.length == 0) {
                return null;
            }
            // Strips the padding: a 32-byte buffer ending in 21 yields 32 - 21 - 1 = 10 bytes. A
            // last byte that claims more than the buffer holds makes the length negative, and the
            // message is rejected.
            int plaintextLength = paddedPlaintext.length - (paddedPlaintext[paddedPlaintext.length - 1] & 0xFF) - 1;
            if (plaintextLength < 0) {
                return null;
            }
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(paddedPlaintext, 0, plaintext, 0, plaintextLength);
            FidoLogger.debug("HybridCrypto", "decrypt plainText:" + ByteUtils.toHex(plaintext));
            return plaintext;
        } catch (Exception e) {
            // A tag mismatch or any other cipher failure is reported as null, not thrown.
            return null;
        }
    }

    /**
     * handshakeHash is not part of this check.
     */
    public boolean isReady() {
        return state != null && receiveKey != null && sendKey != null;
    }
}
