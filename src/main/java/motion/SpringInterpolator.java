/*
 * Spring-shaped animation curve from the closed-form step response of a damped oscillator.
 * Constructors reduce their inputs to a natural frequency, a damping ratio, an initial-velocity
 * term and a time scale. They also choose one of three regimes (underdamped, critically damped,
 * overdamped), on which computePosition and computeVelocity branch in the same way.
 * getInterpolation divides each position by the position at progress 1, computed once, so input 1
 * maps to 1 unless that position is 0 or NaN.
 */
package motion;

import android.view.animation.BaseInterpolator;

public class SpringInterpolator extends BaseInterpolator {

    public final double dampingRatio;
    public final double naturalFrequency;
    public final double dampingCoefficient;

    public final double velocityTerm;
    /**
     * Set only in the underdamped regime; it stays 0 otherwise.
     */
    public double dampedFrequency;
    public final float scale;

    public boolean useHyperbolic;
    /**
     * -1 marks the normalizer as not yet computed.
     */
    public float normalizer = -1f;

    public SpringInterpolator(double omegaWork, double frequencyFactor) {

        // Uses no initial velocity and a reference velocity of 15000, with omegaWork and
        // frequencyFactor read as in the four-argument form.
        this(omegaWork, frequencyFactor, 0d, 1.5E4F);
    }

    public SpringInterpolator(double omegaWork, double frequencyFactor,
                              double userVelocity,  float referenceVelocity) {

        // Reads omegaWork as a period and frequencyFactor as one minus the damping ratio. A period
        // of 0.5 gives (2π/0.5)² ≈ 157.9, so naturalFrequency ≈ 12.57, and a factor of 0.3 gives a
        // ratio of 0.7. A zero period counts as 1, and peakVelocity is fixed at 1.
        this(Math.pow((6.283185307179586 / (omegaWork == 0 ? 1 : omegaWork)), 2.0D),
                (1.0D - frequencyFactor), userVelocity, 1.0F, referenceVelocity);
    }

    public SpringInterpolator(double omegaWork, double frequencyFactor,
                              double userVelocity,  float peakVelocity,
                              float referenceVelocity, boolean useHyperbolic) {
        this(omegaWork, frequencyFactor, userVelocity, peakVelocity,
                referenceVelocity);
        this.useHyperbolic = useHyperbolic;
    }

    public SpringInterpolator(double omegaWork, double frequencyFactor,
                              double userVelocity,  float peakVelocity,
                              float referenceVelocity) {

        // Non-positive inputs fall back to frequency √40, ratio 1.15, reference 15000 and scale 1.
        // The velocity is capped at 20000, so with the default reference dampingCoefficient stays
        // between 0 and about 1.33.
        this.naturalFrequency = Math.sqrt(omegaWork <= 0 ? 40.0D : omegaWork);
        this.dampingRatio = frequencyFactor <= 0 ? 1.15D : frequencyFactor;
        this.dampingCoefficient = Math.min(Math.abs(userVelocity), 20000.0D) /
                (referenceVelocity <= 0 ? 15000.0F : referenceVelocity);

        this.scale =  peakVelocity <= 0 ? 1.0F : peakVelocity;


        // With ratio 0.7, frequency 12.57 and no velocity, dampedFrequency = √0.51·12.57 ≈ 8.97
        // and velocityTerm ≈ 8.80/8.97 ≈ 0.98. The middle branch needs a ratio of exactly 1.
        if (dampingRatio < 1.0D) {
            this.dampedFrequency = Math.sqrt(1.0D - dampingRatio * dampingRatio) * naturalFrequency;
            this.velocityTerm = (dampingRatio * naturalFrequency - dampingCoefficient) / dampedFrequency;

        } else if (Double.compare(1.0D, dampingRatio) == 0) {
            this.velocityTerm = -dampingCoefficient + naturalFrequency;

        } else {
            this.velocityTerm = -dampingCoefficient + dampingRatio * naturalFrequency;
        }
    }

    public final float computePosition(float inputProgress) {
        // Negative progress is clamped to 0, where every branch gives response 1 and so position
        // 0; time is then multiplied by scale.
        float timeNu = inputProgress < 0.0F ? 0.0F : inputProgress;
        timeNu *= this.scale;

        double envelope = Math.exp(-dampingRatio * naturalFrequency * timeNu);
        double response;

        if (dampingRatio < 1.0D) {
            response = envelope * (Math.cos(dampedFrequency * timeNu) + velocityTerm * Math.sin(dampedFrequency * timeNu));

        } else if (Double.compare(1.0D, dampingRatio) == 0) {
            response = envelope * (1.0D + velocityTerm * timeNu);

        } else {
            double amplifiedRatio = naturalFrequency * Math.sqrt(dampingRatio * dampingRatio - 1.0D);

            // The two overdamped forms differ in their hyperbolic argument: amplifiedRatio by
            // default, dampingRatio when useHyperbolic is set.
            if (!useHyperbolic) {
                response = envelope / amplifiedRatio *
                        (amplifiedRatio * Math.cosh(amplifiedRatio * timeNu)
                                + (-dampingCoefficient + dampingRatio * naturalFrequency)
                                * Math.sinh(amplifiedRatio * timeNu));
            } else {
                response = envelope / amplifiedRatio * (amplifiedRatio * Math.cosh(dampingRatio * timeNu)
                        + (-dampingCoefficient + naturalFrequency * dampingRatio)
                        * Math.sinh(dampingRatio * timeNu));
            }
        }
        return (float) (1.0D - response);
    }

    /**
     * Returns the magnitude of the rate of change, with scale applied inside each exponent and
     * angle rather than to the input, and its sign removed by Math.abs. getInterpolation does not
     * call it.
     */
    public float computeVelocity(float inputProgress) {
        float timeNu = inputProgress < 0.0F ? 0.0F : inputProgress;
        double envelope = Math.exp(-scale * dampingRatio * naturalFrequency * timeNu);
        double absVelocity;

        if (dampingRatio < 1.0D) {
            absVelocity = Math.abs(envelope *
                    (-scale
                    * (velocityTerm * dampingRatio * naturalFrequency + dampedFrequency)
                    * Math.sin(scale * dampedFrequency * timeNu)
                    + scale
                    * (velocityTerm * dampedFrequency - dampingRatio * naturalFrequency)
                    * Math.cos(scale * dampedFrequency * timeNu)));

        } else if (Double.compare(1.0D, dampingRatio) == 0) {
            absVelocity = Math.abs(scale * (velocityTerm - naturalFrequency - velocityTerm * scale
                    * naturalFrequency * timeNu) * Math.exp(-scale * naturalFrequency * timeNu));

        } else {
            double amplifiedRatio = naturalFrequency * Math.sqrt(dampingRatio * dampingRatio - 1.0D);
            double customCoefficient = scale * (amplifiedRatio * amplifiedRatio +
                    dampingCoefficient * dampingRatio * naturalFrequency - dampingRatio * dampingRatio
                    * naturalFrequency * naturalFrequency);

            if (!useHyperbolic) {
                absVelocity = Math.abs(envelope / amplifiedRatio
                        * (-scale * dampingCoefficient * amplifiedRatio
                        * Math.cosh(scale * amplifiedRatio * timeNu) + customCoefficient
                        * Math.sinh(scale * amplifiedRatio * timeNu)));
            } else {
                absVelocity = Math.abs(envelope / amplifiedRatio * (customCoefficient
                        * Math.sinh(scale * dampingRatio * timeNu) + scale * dampingRatio
                        * (dampingRatio * naturalFrequency - dampingCoefficient - amplifiedRatio
                        * naturalFrequency) * Math.cosh(scale * dampingRatio * timeNu)));
            }
        }
        return (float) absVelocity;
    }

    @Override
    public float getInterpolation(float inputProgress) {

        // Computed on first use and then reused. A zero or NaN end position becomes 1, so division
        // leaves positions unscaled instead of producing infinities or NaN.
        if (normalizer == -1.0F) {
            normalizer = computePosition(1.0F);
            if (normalizer == 0.0F || Float.isNaN(normalizer))
                normalizer = 1.0F;
        }

        float position = computePosition(inputProgress);

        return position / normalizer;
    }
}
