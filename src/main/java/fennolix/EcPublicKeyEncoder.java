/*
 * Rebuilds a P-256 (secp256r1) public key from its raw X and Y coordinates and returns the key's
 * encoded form as Base64 text with no padding and no line breaks, or null if any step throws.
 */
package fennolix;

import android.util.Base64;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import app.util.FidoLogger;

public abstract class EcPublicKeyEncoder {
    public static String encodePublicKey(byte[] x, byte[] y) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec ecParameters = params.getParameterSpec(ECParameterSpec.class);

            // Signum 1 reads each array as an unsigned big-endian number, so a leading byte of
            // 0x80 or above still gives a positive coordinate.
            BigInteger X = new BigInteger(1, x);
            BigInteger Y = new BigInteger(1, y);
            ECPoint point = new ECPoint(X, Y);

            ECPublicKeySpec keySpec = new ECPublicKeySpec(point, ecParameters);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            // For EC keys, getEncoded yields the X.509 SubjectPublicKeyInfo form; NO_PADDING still
            // wraps lines, so newlines are stripped afterwards.
            return Base64.encodeToString(publicKey.getEncoded(), Base64.NO_PADDING).replace("\n", "");
        } catch (Exception ex) {
            FidoLogger.errorWithCause("WriteKeyOnlineCrypto", "transferPublicKey: ", ex);
            return null;
        }
    }
}
