/*
 * Cubic Bézier through (0, 0) and (0.1, 1): rises steeply, then settles.
 */
package motion;

import android.view.animation.PathInterpolator;

public class EaseOutInterpolator extends PathInterpolator {

    public EaseOutInterpolator() {
        super(0.0F,
              0.0F,
              0.1F,
              1.0F);
    }
}
