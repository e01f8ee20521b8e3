/*
 * Converts a BouncyCastle elliptic-curve point into a standard Java ECPoint with affine
 * coordinates.
 */
package crypto.util;

import java.security.spec.ECPoint;

public abstract class EcPointConverter {
    public static ECPoint toEcPoint(org.bouncycastle.math.ec.ECPoint point) {
        // Normalizing first makes the affine X and Y readable.
        point = point.normalize();
        return new ECPoint(point.getAffineXCoord().toBigInteger(), point.getAffineYCoord().toBigInteger());
    }
}
