/*
 * Pure helpers for drag motion: a saturating offset and an alpha that fades with distance.
 */
package motion;

public abstract class CurveMath {

    public static int computeDampedOffset(int value, int delta, int distance) {
        float resistance = distance * 0.3731F;

        // The added term tends toward delta for small drags and never exceeds resistance in size.
        // With distance 100, resistance is 37.31, and delta 37 adds 26.
        return value + (int) (delta * resistance / Math.sqrt(delta * delta + resistance * resistance));
    }


    public static int computeFade(int maxAlpha, int offset, int range) {
        float factor = 1.0f - Math.min(1.0f * Math.abs(offset) / range, 1.0f);

        // Alpha is maxAlpha·factor·0.4: maxAlpha 255, offset 50, range 100 gives 51.
        return (int) (maxAlpha * factor / 5.0f * 2.0f);
    }
}
