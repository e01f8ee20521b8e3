/*
 * Named linear interpolator that adds nothing; output always equals input progress.
 */
package motion;

import android.view.animation.LinearInterpolator;

public class LinearMotionInterpolator extends LinearInterpolator {
}
