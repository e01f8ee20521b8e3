/*
 * Hosts a shield animation and a hint text inflated from a layout, and lets callers set the hint
 * text, background, animation resource and square size before playing. A hint given through
 * setProtectHint is made visible only when playShieldAnimation runs, so the hint has to be set
 * before play. While the animation runs, a progress listener raises fractionReached once the
 * animated fraction reaches a threshold. The end callback lowers it again for the next play.
 */
package com.garletra.fido2.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oplus.anim.EffectiveAnimationView;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import resources.ImageRes;

/**
 * 自定义布局，展示盾牌保护动画
 *
 */
public final class ProtectAnimationLayout  extends FrameLayout {
    /**
     * 进度达到该值时记为已到达
     */
    private static final float FRACTION_REACHED_VALUE = 0.76f;
    /**
     * Both views stay null when the layout is built through the one-argument constructor, which
     * inflates nothing; the methods below skip their work on a null view.
     */
    public EffectiveAnimationView shieldAnim;
    public TextView hintView;
    /**
     * Set by setProtectHint and read by playShieldAnimation to decide whether to show the hint;
     * nothing here clears it.
     */
    public boolean hintSet;
    /**
     * True from the first progress update at or above 0.76 until the animation ends.
     */
    public boolean fractionReached;

    /**
     * Handler for animation callback.
     */
    public interface AnimListener {
    }

    /**
     * Constructor.
     *
     * @param context context
     */
    public ProtectAnimationLayout(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context context
     * @param attrs   attrs
     */
    public ProtectAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates with this layout as the root, so the hint and shield views become children and
        // can be looked up right after.
        LayoutInflater.from(context).inflate(LayoutIds.protect_anim,this);
        hintView = findViewById(ViewIds.enroll_protect_hint);
        shieldAnim = findViewById(ViewIds.shield_protect_anim);
        if (shieldAnim != null) {
            shieldAnim.setCacheComposition(false);
            shieldAnim.setAnimation(ImageRes.shield_lock);
            // Progress updates drive fractionReached, and the end callback below resets it, so
            // each play starts from false.
            shieldAnim.addAnimatorUpdateListener(this::onAnimationProgress);
            shieldAnim.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    getAnimListener();
                    fractionReached = false;
                }
            });
        }
    }

    /**
     * Animation listener for process.
     *
     * @param animation  ValueAnimator
     */
    public final void onAnimationProgress(ValueAnimator animation) {
        float value = animation.getAnimatedFraction();
        // Example: fractions 0.50 and 0.75 leave the flag false, while 0.76 or 0.80 set it; later
        // updates change nothing because of the second test.
        if (value >= FRACTION_REACHED_VALUE && !fractionReached) {
            fractionReached = true;
        }
    }

    /**
     * Animation listener; none is kept, so this is always null.
     *
     * @return AnimListener AnimListener
     */
    private static AnimListener getAnimListener() {
        return null;
    }

    /**
     * Accepts an animation listener; it is not kept.
     *
     * @param animListener  AnimListener
     */
    public void setAnimListener(AnimListener animListener) {
    }

    /**
     * Play shield animation.
     */
    public void playShieldAnimation() {
        // The hint view is made visible only here, and only when setProtectHint was called before
        // this play.
        if (hintSet) {
            showHint();
        }
        if (shieldAnim != null) {
            shieldAnim.playAnimation();

        }
    }

    public final void showHint() {
        if (hintView != null) {
            hintView.setVisibility(VISIBLE);
        }
    }

    /**
     * Setting the hint message to user.
     *
     * @param hint  String
     */
    public void setProtectHint(String hint) {
        if (hintView != null) {
            hintView.setText(hint);
        }
        hintSet = true;
    }

    /**
     * Setting background picture to shield animation.
     *
     * @param background  Drawable
     */
    public void setShieldBackground(Drawable background) {
        if (shieldAnim != null) {
            shieldAnim.setBackgroundDrawable(background);
        }
    }

    /**
     * Setting animation for shield.
     *
     * @param animation  int
     */
    public void setAnimation(int animation) {
        if (shieldAnim != null) {
            shieldAnim.setAnimation(animation);
        }
    }

    /**
     * Setting the size of the anim.
     *
     * @param size  int
     */
    public void setShieldSize(int size) {
        // Applies the same value to width and height, so 240 gives a 240 by 240 view in pixels;
        // nothing happens if the shield view or its layout params are null.
        setViewWidth(shieldAnim, size);
        setViewHeight(shieldAnim, size);
    }

    /**
     * Writes the width back through setLayoutParams so the change requests a new layout pass; a
     * view without layout params, such as one not yet added to a parent, is left alone.
     */
    public static void setViewWidth(View element, int target) {
        if (element == null) {
            return;
        }
        ViewGroup.LayoutParams params = element.getLayoutParams();
        if (params != null) {
            params.width = target;
            element.setLayoutParams(params);
        }
    }

    public static void setViewHeight(View element, int target) {
        if (element == null) {
            return;
        }
        ViewGroup.LayoutParams params = element.getLayoutParams();
        if (params != null) {
            params.height = target;
            element.setLayoutParams(params);
        }
    }


}
