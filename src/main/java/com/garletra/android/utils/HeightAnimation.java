/*
 * Animates a view's height by rewriting the height in its LinearLayout.LayoutParams on each frame
 * and requesting layout. The constructor resets that height and makes the view visible.
 * applyTransformation then scales startHeight by the interpolated time, growing from zero for
 * EXPAND or shrinking from it for COLLAPSE. At the end an expanded view returns to wrap-content
 * and a collapsed one becomes GONE. The target must be in startHeight before the animation starts.
 */
package com.garletra.android.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class HeightAnimation extends Animation {
    public View view = null;

    public int startHeight;
    public final static int EXPAND = 0;
    public final static int COLLAPSE = 1;
    public int animationType = EXPAND;

    public LinearLayout.LayoutParams layoutParams = null;

    public HeightAnimation(View v, int duration, int type) {
        setDuration(duration);

        view = v;
        startHeight = view.getHeight();
        // The cast needs a LinearLayout parent; any other params type throws ClassCastException
        // here.
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        animationType = type;
        if (animationType == EXPAND) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        }
        v.setVisibility(View.VISIBLE);
    }


    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1) {
            if (animationType == EXPAND) {
                // With startHeight 300 at time 0.25, EXPAND gives 75 px while COLLAPSE gives 300 *
                // 0.75 = 225 px.
                layoutParams.height = (int) (startHeight * interpolatedTime);
            } else {
                layoutParams.height = (int) (startHeight * (1 - interpolatedTime));
            }
            view.requestLayout();
        } else {
            if (animationType == EXPAND) {
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public int getCurrentHeight() {
        return view.getHeight();
    }

    public void setStartHeight(int height) {
        if (height == 0) {

            // Zero specs mean UNSPECIFIED, so the measured height is what the content wants
            // without a parent limit.
            view.measure(0, 0);

            this.startHeight = view.getMeasuredHeight();
        } else {
            this.startHeight = height;
        }
    }


}
