/*
 * Symmetric cubic Bézier ease, control points (0.33, 0) and (0.67, 1).
 */
package motion;

import android.view.animation.PathInterpolator;

public class EaseInOutInterpolator extends PathInterpolator {

    public EaseInOutInterpolator() {
        super(0.33F,
              0.0F,
              0.67F,
              1.0F);
    }
}
