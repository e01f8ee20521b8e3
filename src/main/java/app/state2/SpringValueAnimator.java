/*
 * Drives a float from 0 toward 10000 with an AndroidX spring and turns it into a colour between
 * startColor and endColor. Each frame invalidates the attached drawable or view so it can draw
 * currentColor. Every spring frame passes through valueProperty into updateValue, which sets the
 * value, the colour and the redraw together. animateWithVelocity sets a threshold in endValue.
 * Once value passes it, the animator springs back to 0, either at once or after the current run.
 */
package app.state2;

import android.animation.ArgbEvaluator;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class SpringValueAnimator {

    public SpringAnimation springAnimation;

    /**
     * Links the spring to getValue and updateValue. The name only labels the property.
     */
    public final FloatPropertyCompat<SpringValueAnimator> valueProperty;

    public final static ArgbEvaluator COLOR_EVALUATOR = new ArgbEvaluator();

    public float value = 0f;
    /**
     * Float.MAX_VALUE means no threshold is pending, because value can never exceed it.
     */
    public float endValue = Float.MAX_VALUE;
    public Drawable drawable;
    public View view;
    public final String name;
    public int startColor;
    public int endColor;
    public int currentColor;

    public SpringValueAnimator(Drawable drawable, String name, int startColor, int endColor) {
        this(drawable, null
                , name, startColor, endColor);
    }

    public SpringValueAnimator(View view, String name, int startColor, int endColor) {
        this(null, view
                , name, startColor, endColor);
    }

    public SpringValueAnimator(Drawable drawable, View view
            , String name, int startColor, int endColor) {
        this.drawable = drawable;
        this.view = view;
        this.name = name;
        valueProperty = new FloatPropertyCompat<SpringValueAnimator>(name) {
            @Override
            public float getValue(SpringValueAnimator object) {
                return object.getValue();
            }

            @Override
            public void setValue(SpringValueAnimator object, float value) {
                object.updateValue(value);
            }
        };
        // This needs valueProperty to be assigned first, because the SpringAnimation is built from
        // it.
        ensureSpringAnimation();
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Fires once after a run that reached the top: it springs back to 0 and then detaches itself.
     */
    public final DynamicAnimation.OnAnimationEndListener endListener = new DynamicAnimation.OnAnimationEndListener() {
        @Override
        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value,
                                   float velocity) {
            animateToValue(0f, true);
            animation.removeEndListener(endListener);
        }
    };

    /**
     * With start true, the spring animates from the current value to the target. Otherwise a
     * running spring is snapped to the target and the value is set directly. Both paths cancel any
     * pending threshold and deferred return.
     */
    public void animateToValue(float value, boolean start) {
        ensureSpringAnimation();
        springAnimation.removeEndListener(endListener);
        if (start) {
            springAnimation.setStartValue(this.value);
            springAnimation.animateToFinalPosition(value);
        } else {
            if (springAnimation.isRunning()) {
                springAnimation.animateToFinalPosition(value);
                // skipToEnd needs a damped spring, so setSpringDamping(0) makes this path
                // unusable.
                springAnimation.skipToEnd();
            }
            updateValue(value);
        }
        endValue = Float.MAX_VALUE;
    }

    /**
     * Example, starting idle at 0 with animateWithVelocity(10000, 3000): the spring rises toward
     * 10000. The first frame above 3000 clears the threshold and, because that frame is below
     * 10000, reverses toward 0. If a run is already active and past endValue, it is simply
     * retargeted.
     */
    public void animateWithVelocity(float value, float endValue) {
        ensureSpringAnimation();
        springAnimation.removeEndListener(endListener);
        if (springAnimation.isRunning()) {
            if (this.value > endValue) {
                springAnimation.setStartValue(this.value);
                springAnimation.animateToFinalPosition(value);
            } else {
                this.endValue = endValue;
            }
        } else {
            springAnimation.setStartValue(this.value);
            springAnimation.animateToFinalPosition(value);
            this.endValue = endValue;
        }
    }

    /**
     * Built lazily with a default SpringForce. Its final position comes from
     * animateToFinalPosition.
     */
    public final void ensureSpringAnimation() {
        if (springAnimation != null) {
            return;
        }
        springAnimation = new SpringAnimation(this, valueProperty);
        SpringForce springForce = new SpringForce();
        springAnimation.setSpring(springForce);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public final float getValue() {
        return value;
    }

    public void setEndColor(int color) {
        endColor = color;
    }

    public final void updateValue(float value) {
        this.value = value;
        // value runs from 0 to 10000 and is mapped onto the start..end colour range
        currentColor = ((Integer) COLOR_EVALUATOR.evaluate(Math.max(0f, Math.min(1f, value / 10000f)), startColor, endColor));
        if (drawable != null) {
            drawable.invalidateSelf();
        }
        if (view != null) {
            view.invalidate();
        }
        // once the pending end value is passed, spring back to 0 (after the current run if already at the top)
        if (this.value > endValue) {
            endValue = Float.MAX_VALUE;
            // At 10000 or above, the return is deferred to endListener so the current run can
            // finish first.
            if (this.value >= 10000f) {
                springAnimation.addEndListener(endListener);
            } else {
                animateToValue(0f, true);
            }
        }
    }

    public void setSpringStiffness(float stiffness) {
        ensureSpringAnimation();
        // Changes the shared SpringForce, so it also affects a run already in progress.
        springAnimation.getSpring().setStiffness(stiffness);
    }

    public void setSpringDamping(float damping) {
        ensureSpringAnimation();
        springAnimation.getSpring().setDampingRatio(damping);
    }
}
