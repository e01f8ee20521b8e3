/*
 * Cubic Bézier through (0.3, 0) and (0.1, 1), reaching the end quickly.
 */
package motion;

import android.view.animation.PathInterpolator;

public class EaseInOutQuickInterpolator extends PathInterpolator {

    public EaseInOutQuickInterpolator() {
        super(0.3F,
              0.0F,
              0.1F,
              1.0F);
    }
}
