package crypto.util;

import cb.EcPoint;

import java.security.spec.ECPoint;

public abstract class EcPointConverter {
    public static ECPoint toEcPoint(EcPoint point) {
        // Affine coordinates are read only after normalizing; keep this order.
        point = point.normalize();
        return new ECPoint(point.getAffineX().toBigInteger(), point.getAffineY().toBigInteger());
    }
}
