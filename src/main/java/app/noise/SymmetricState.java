/*
 * Carries the Noise handshake state: a chaining key, a running handshake hash, and the current
 * AES-GCM key with its message counter. mixKey and mixKeyAndHash pass new material through HKDF,
 * salted with the chaining key, which replaces the cipher key and resets the counter. The two
 * cipher methods need that key set first; they use the hash as associated data and then fold the
 * ciphertext into it. split derives the final key pair.
 */
package app.noise;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.FidoLogger;
import app.util.ByteUtils;

public class SymmetricState {
    /**
     * The mix-key methods overwrite this array in place, so it keeps the length the constructor
     * gave it: 32 bytes for the two named patterns.
     */
    public final byte[] chainingKey;
    public byte[] cipherKey;
    public byte[] handshakeHash;
    public int nonce;

    public SymmetricState(int pattern) {
        String protocolName;
        if (pattern == 1) {
            protocolName = "Noise_KNpsk0_P256_AESGCM_SHA256";
        } else {
            protocolName = pattern == 2 ? "Noise_NKpsk0_P256_AESGCM_SHA256" : "";
        }
        // Each named protocol name is 31 ASCII bytes, so the trailing zero byte makes 32. The hash
        // starts as a separate copy of the same bytes. Any pattern other than 1 or 2 yields an
        // empty name and one-byte arrays.
        byte[] bytes = protocolName.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length + 1;
        byte[] initial = new byte[length];
        this.chainingKey = initial;
        System.arraycopy(bytes, 0, initial, 0, bytes.length);
        initial[length - 1] = 0;
        this.handshakeHash = Arrays.copyOf(this.chainingKey, length);
    }

    public byte[] decryptAndHash(byte[] ciphertext) {
        FidoLogger.debug("Noise", "decryptAndHash ciphertext:" + ByteUtils.toHex(ciphertext));
        byte[] nonceBytes = new byte[12];
        // Only the first four bytes of the counter encoding fill the 12-byte GCM nonce, and the
        // other eight stay zero. The counter advances before the cipher runs, so it moves on even
        // if the call fails.
        System.arraycopy(ByteUtils.intToBytesLittleEndian(this.nonce), 0, nonceBytes, 0, 4);
        this.nonce = this.nonce + 1;
        SecretKeySpec secretKeySpec = new SecretKeySpec(this.cipherKey, "AES");
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonceBytes);
        try {
            FidoLogger.debug("Noise", "decryptAndHash ciphertext:" + ByteUtils.toHex(ciphertext));
            FidoLogger.debug("Noise", "decryptAndHash nonce:" + ByteUtils.toHex(nonceBytes) + " h:" + ByteUtils.toHex(this.handshakeHash));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);
            // Using the handshake hash as associated data makes decryption fail unless both sides
            // have hashed the same transcript.
            cipher.updateAAD(this.handshakeHash);
            byte[] plaintext = cipher.doFinal(ciphertext);
            // The hash absorbs the ciphertext only after the tag verifies. On failure the method
            // returns null and leaves the hash unchanged.
            mixHash(ciphertext);
            return plaintext;
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encryptAndHash(byte[] plaintext) {
        byte[] ciphertext;
        byte[] nonceBytes = new byte[12];
        System.arraycopy(ByteUtils.intToBytesLittleEndian(this.nonce), 0, nonceBytes, 0, 4);
        this.nonce++;
        SecretKeySpec secretKeySpec = new SecretKeySpec(this.cipherKey, "AES");
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonceBytes);
        try {
            FidoLogger.debug("Noise", "encryptAndHash nonce:" + ByteUtils.toHex(nonceBytes) + " h:" + ByteUtils.toHex(this.handshakeHash));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
            cipher.updateAAD(this.handshakeHash);
            // A null plaintext still produces output, just the 16-byte tag, and that tag is hashed
            // like any ciphertext.
            if (plaintext != null) {
                cipher.update(plaintext);
            }
            ciphertext = cipher.doFinal();
            FidoLogger.debug("Noise", "encryptAndHash ciphertext:" + ByteUtils.toHex(ciphertext));
            mixHash(ciphertext);
        } catch (Exception e) {
            ciphertext = null;
        }
        return ciphertext;
    }

    public byte[] getHandshakeHash() {
        return this.handshakeHash;
    }

    /**
     * Replaces the handshake hash with SHA-256 of the old hash followed by data.
     */
    public void mixHash(byte[] data) {
        FidoLogger.debug("Noise", "mixHash in:" + ByteUtils.toHex(data) + "  h:" + ByteUtils.toHex(this.handshakeHash));
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            messageDigest.update(this.handshakeHash);
            messageDigest.update(data);
            this.handshakeHash = messageDigest.digest();
        } catch (Exception ignored) {
            // the hash stays unchanged when the digest is unavailable
        }
        FidoLogger.debug("Noise", "mixHash h:" + ByteUtils.toHex(this.handshakeHash));
    }

    public void mixHashPoint(ECPublicKey publicKey) {
        byte[] encoded = X962Codec.encodeUncompressed(publicKey);
        FidoLogger.debug("Noise", "mixHashPoint key:" + ByteUtils.toHex(encoded));
        mixHash(encoded);
    }

    public void mixKey(byte[] inputKeyMaterial) {
        // The HKDF output is computed before the chaining key is overwritten, so the old key
        // serves as salt. The first 32 of the 64 bytes become the new chaining key and the last 32
        // the cipher key.
        byte[] output = Hkdf.hkdf(this.chainingKey, inputKeyMaterial, null, 64);
        System.arraycopy(output, 0, this.chainingKey, 0, 32);
        byte[] tempKey = new byte[32];
        System.arraycopy(output, 32, tempKey, 0, 32);
        this.cipherKey = tempKey;
        this.nonce = 0;
    }

    public void mixKeyAndHash(byte[] inputKeyMaterial) {
        // The 96 bytes divide into three 32-byte parts in order: the new chaining key, a value
        // mixed into the handshake hash, and the new cipher key.
        byte[] output = Hkdf.hkdf(this.chainingKey, inputKeyMaterial, null, 96);
        System.arraycopy(output, 0, this.chainingKey, 0, 32);
        byte[] tempHash = new byte[32];
        System.arraycopy(output, 32, tempHash, 0, 32);
        FidoLogger.debug("Noise", "mixKeyAndHash mixHashIn:" + ByteUtils.toHex(tempHash));
        mixHash(tempHash);
        byte[] tempKey = new byte[32];
        System.arraycopy(output, 64, tempKey, 0, 32);
        this.cipherKey = tempKey;
        this.nonce = 0;
    }

    public byte[][] split() {
        // Expands the chaining key with empty input into two 32-byte keys, returned in output
        // order. No state changes.
        byte[] output = Hkdf.hkdf(this.chainingKey, new byte[0], null, 64);
        byte[] firstKey = new byte[32];
        byte[] secondKey = new byte[32];
        System.arraycopy(output, 0, firstKey, 0, 32);
        System.arraycopy(output, 32, secondKey, 0, 32);
        return new byte[][]{firstKey, secondKey};
    }
}
