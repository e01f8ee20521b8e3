package com.garletra.android.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Class that creates an expand or collapse animation on the View's layout parameters.
 *
 */
public class ExpandCollapseAnimation extends Animation {
    private View targetView;
    private LinearLayout.LayoutParams layoutParams;
    private int targetHeight;
    private int animationType;
    public static final int EXPAND = 0;
    public static final int COLLAPSE = 1;

    /**
     * Class constructor.
     * @param view .
     *          the target view.
     * @param duration .
     *          animation duration.
     * @param type .
     *          animation type.
     */
    public ExpandCollapseAnimation(View view, int duration, int type) {

        // The view's layout params must be LinearLayout.LayoutParams. The target height is the
        // current getHeight, which is 0 before layout; setHeight can replace it.
        setDuration(duration);
        targetView = view;
        targetHeight = targetView.getHeight();
        layoutParams = ((LinearLayout.LayoutParams) view.getLayoutParams());
        animationType = type;
        // An expand starts from zero height and a collapse starts from the content height.
        if(animationType == EXPAND) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * @return the target view height.
     */
    public int getHeight() {
        return targetView.getHeight();
    }

    /**
     * Sets the height the animation expands to or collapses from. A value of 0 uses the measured height of the target view.
     * @param value
     *          the new height.
     */
    public void setHeight(int value) {
        if(value == 0) {
            // A measure spec of 0 means UNSPECIFIED with size 0, so the view reports its natural
            // height.
            targetView.measure(0, 0);
            targetHeight = targetView.getMeasuredHeight();
        } else {
            targetHeight = value;
        }
    }

    /**
     * Override of parent class applyTransformation method. Applies the animation to the view.
     * @param interpolatedTime
     * @param t
     */
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime,t);
        if(interpolatedTime < 1.0f) {
            if(animationType == EXPAND) {
                // For example, a target height of 200 at time 0.25 gives 50 px when expanding and
                // 150 px when collapsing.
                layoutParams.height = (int) (targetHeight * interpolatedTime);
            } else {
                layoutParams.height = (int) (targetHeight * (1 - interpolatedTime));
            }
            targetView.requestLayout();
        } else {
            // At the end, an expanded view goes back to WRAP_CONTENT so it can follow its content.
            // A collapsed view is set to GONE instead of being left at zero height.
            if(animationType == EXPAND) {
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                targetView.requestLayout();
            } else {
                targetView.setVisibility(View.GONE);
            }
        }
    }
}
