/*
 * Cubic Bézier easing through (0.3, 0) and (1, 1): slow start, late acceleration.
 */
package motion;

import android.view.animation.PathInterpolator;

public class EaseInLateInterpolator extends PathInterpolator {

    public EaseInLateInterpolator() {
        super(0.3F,
              0.0F,
              1.0F,
              1.0F);
    }
}
