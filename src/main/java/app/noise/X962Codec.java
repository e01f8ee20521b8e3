/*
 * Converts P-256 public keys between ECPublicKey objects and their X9.62 byte forms. The static
 * block builds the curve and its domain parameters once. decodePublicKey accepts 33- or 65-byte
 * encodings and builds a key through PointDecoder and the platform EC KeyFactory. The two encoders
 * write fixed-size arrays from the affine coordinates. Failures are logged and reported as a null
 * return, not an exception.
 */
package app.noise;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

import app.ecc.PointDecoder;
import app.util.FidoLogger;
import app.util.ByteUtils;

/** X9.62 encoding of P-256 public keys. */
public abstract class X962Codec {
    public static final EllipticCurve CURVE;
    public static final ECParameterSpec PARAMS;

    static {
        // Field prime and coefficients a and b. The next statement adds, in ECParameterSpec
        // constructor order, the generator point, its order and cofactor 1.
        ECFieldFp field = new ECFieldFp(new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853951"));
        BigInteger coefficientA = new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853948");
        BigInteger coefficientB = new BigInteger("41058363725152142129326129780047268409114441015993725554835256314039467401291");
        CURVE = new EllipticCurve(field, coefficientA, coefficientB);
        PARAMS = new ECParameterSpec(CURVE, new ECPoint(new BigInteger("48439561293906451759052585252797914202762949526041747995844080717082404635286"), new BigInteger("36134250956749795798585127919587881956611106672985015071877198253568414405109")), new BigInteger("115792089210356248762697446949407573529996955224135760342422259061068512044369"), 1);
    }

    public static ECPublicKey decodePublicKey(byte[] encoded) {
        FidoLogger.debug("X962Utils", "fromX962Bytes:" + ByteUtils.toHex(encoded));
        // Only 33- and 65-byte inputs get past this check; any other size returns null before
        // decoding.
        if (encoded.length != 33 && encoded.length != 65) {
            FidoLogger.warn("X962Utils", "fromX962Bytes failed by length:" + encoded.length);
            return null;
        }
        ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(PointDecoder.decode(CURVE, encoded), PARAMS);
        try {
            // If the provider rejects the key spec, the exception is logged and mapped to null.
            ECPublicKey publicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(publicKeySpec);
            FidoLogger.debug("X962Utils", "fromX962Bytes result:" + ByteUtils.toHex(publicKey.getEncoded()));
            return publicKey;
        } catch (Exception e) {
            FidoLogger.errorWithCause("X962Utils", "fromX962Bytes Exception", e);
            return null;
        }
    }

    public static byte[] encodeCompressed(ECPublicKey publicKey) {
        FidoLogger.debug("X962Utils", "getX962CpBytes:" + ByteUtils.toHex(publicKey.getEncoded()));
        byte[] result = new byte[33];
        // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, so a
        // 32-byte x with a high first byte comes back as 33 bytes and offset 1 skips it. Shorter
        // values are right-aligned into the zero-filled result.
        byte[] xBytes = publicKey.getW().getAffineX().toByteArray();
        int offset = xBytes[0] == 0 ? 1 : 0;
        int length = xBytes.length - offset;
        if (length > 32) {
            FidoLogger.warn("X962Utils", "Export EC public key failed: Incorrect length of x");
            return null;
        }
        System.arraycopy(xBytes, offset, result, 33 - length, length);
        // y is only length-checked here. Its low bit picks prefix 2 for even or 3 for odd.
        if (publicKey.getW().getAffineY().toByteArray().length > 33) {
            FidoLogger.warn("X962Utils", "Export EC public key failed: Incorrect length of y");
            return null;
        }
        result[0] = (byte) (publicKey.getW().getAffineY().testBit(0) ? 3 : 2);
        FidoLogger.debug("X962Utils", "getX962CpBytes result:" + ByteUtils.toHex(result));
        return result;
    }

    public static byte[] encodeUncompressed(ECPublicKey publicKey) {
        byte[] result = new byte[65];
        result[0] = 4;
        byte[] xBytes = publicKey.getW().getAffineX().toByteArray();
        int xOffset = xBytes[0] == 0 ? 1 : 0;
        int xLength = xBytes.length - xOffset;
        if (xLength > 32) {
            FidoLogger.warn("X962Utils", "Export EC public key failed: Incorrect length of x");
            return null;
        }
        // x fills bytes 1 to 32 and y bytes 33 to 64. Each is right-aligned, so a short coordinate
        // keeps its leading zero bytes.
        System.arraycopy(xBytes, xOffset, result, 33 - xLength, xLength);
        byte[] yBytes = publicKey.getW().getAffineY().toByteArray();
        int yOffset = yBytes[0] == 0 ? 1 : 0;
        int yLength = yBytes.length - yOffset;
        if (yLength > 32) {
            FidoLogger.warn("X962Utils", "Export EC public key failed: Incorrect length of y");
            return null;
        }
        System.arraycopy(yBytes, yOffset, result, 65 - yLength, yLength);
        return result;
    }
}
