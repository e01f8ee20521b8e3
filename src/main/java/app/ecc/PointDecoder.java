package app.ecc;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * Decodes an X9.62 point on a prime curve: 0x04 || x || y, or 0x02/0x03 || x with y recovered
 * from the curve equation (the square root below needs p = 3 mod 4, as for P-256).
 */
public final class PointDecoder {

    private PointDecoder() {
    }

    public static ECPoint decode(EllipticCurve curve, byte[] encoded) {
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        int size = (p.bitLength() + 7) / 8;
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size));
        BigInteger y;
        if (encoded[0] == 0x04 && encoded.length == 1 + 2 * size) {
            y = new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length));
        } else if ((encoded[0] == 0x02 || encoded[0] == 0x03) && encoded.length == 1 + size) {
            BigInteger rhs = x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
            y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
            if (y.testBit(0) != (encoded[0] == 0x03)) {
                y = p.subtract(y);
            }
        } else {
            throw new IllegalArgumentException("invalid point encoding");
        }
        if (!y.pow(2).subtract(x.pow(3).add(curve.getA().multiply(x)).add(curve.getB())).mod(p).equals(BigInteger.ZERO)) {
            throw new IllegalArgumentException("point not on curve");
        }
        return new ECPoint(x, y);
    }
}
