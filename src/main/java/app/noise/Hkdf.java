/*
 * Derives keys with HKDF over HMAC-SHA256. extract turns a salt and input key material into a
 * 32-byte pseudorandom key, and expand stretches that key and optional context into output of the
 * requested length. hkdf and hkdfWithoutSalt run both steps in sequence, and newHmac supplies the
 * initialized Mac that each step uses.
 */
package app.noise;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** HKDF with HMAC-SHA256. */
public abstract class Hkdf {

    public static byte[] expand(SecretKey prk, byte[] info, int length) {
        if (length >= 1) {
            if (length > 8160) {
                throw new IllegalArgumentException("outputLength must be less than or equal to 255*HashLen");
            }
            if (info == null) {
                info = new byte[0];
            }
            // Rounds up to whole 32-byte HMAC blocks: length 64 gives 2 blocks and length 70 gives
            // 3. The 8160 cap keeps the count at 255 or less, so the one-byte counter never wraps.
            int blockCount = length % 32;
            if (blockCount == 0) {
                blockCount = length / 32;
            } else {
                blockCount = (length / 32) + 1;
            }
            byte[] block = new byte[0];
            ByteBuffer output = ByteBuffer.allocate(Math.multiplyExact(blockCount, 32));
            Mac mac = newHmac(prk);
            // Each block is HMAC(prk, previous block || info || counter), and the first block
            // starts from an empty previous block. The blocks therefore have to be computed in
            // order.
            for (int counter = 1; counter <= blockCount; counter++) {
                mac.reset();
                ByteBuffer input = ByteBuffer.allocate(block.length + info.length + 1);
                input.put(block);
                input.put(info);
                input.put((byte) counter);
                block = mac.doFinal(input.array());
                output.put(block);
            }
            // Only the first length bytes are returned, so the last block is cut short when length
            // is not a multiple of 32.
            byte[] result = new byte[length];
            ((Buffer) output).rewind();
            output.get(result, 0, length);
            return result;
        }
        throw new IllegalArgumentException("outputLength must be positive");
    }

    public static byte[] hkdf(byte[] salt, byte[] inputKeyMaterial, byte[] info, int length) {
        return expand(extract(new SecretKeySpec(salt, "HmacSHA256"), inputKeyMaterial), info, length);
    }

    public static SecretKey extract(SecretKey salt, byte[] inputKeyMaterial) {
        if (salt == null) {
            // A missing salt becomes a zero-filled key that is 32 bytes long, one hash length.
            salt = new SecretKeySpec(new byte[32], "HmacSHA256");
        }
        return new SecretKeySpec(newHmac(salt).doFinal(inputKeyMaterial), "HmacSHA256");
    }

    public static byte[] hkdfWithoutSalt(byte[] inputKeyMaterial, byte[] info, int length) {
        return expand(extract(null, inputKeyMaterial), info, length);
    }

    public static Mac newHmac(SecretKey key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return mac;
        } catch (NoSuchAlgorithmException e) {
            // A missing HMAC-SHA256 provider becomes an unchecked RuntimeException, and an
            // unusable key becomes IllegalArgumentException.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
