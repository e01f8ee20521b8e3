/*
 * Lays out a guide page's bottom buttons: a secondary button and a large primary button that grows
 * across both slots as the pager nears its last page. The pager feeds onPageScrollStateChanged and
 * onPageScrolled, which turn the scroll between the second-to-last and last page into an eased
 * 0..1 progress. That progress drives a spring; each spring frame widens the primary button, fades
 * the secondary one and requests a layout, which places the primary button from animationValue.
 * The same progress cross-fades the primary button's two texts, and on click whichever text is
 * more visible decides between advancing the page and the primary action.
 */
package com.garberex.appcompat.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.dynamicanimation.animation.d_2;

import buttonres.ButtonAttrs;

import com.garberex.appcompat.button.COUIButton;

import dialogres.DialogDimens;

import largebutton.COUILargeButton;

import motion.EaseInOutInterpolator;

import spring.OnSpringUpdateListener;
import spring.SpringAnimator;
import spring.SpringForce;

import viewutils.ViewUtils;

/**
 * 引导页底部按钮容器布局
 */
public class GuideButtonLayout extends ViewGroup {

    /**
     * Shared by every instance to ease the clamped scroll progress before it reaches the spring
     * and the text cross-fade.
     */
    public static final Interpolator interpolator = new EaseInOutInterpolator();

    /**
     * Gap between the two slots; when the primary button is fully grown it also covers this gap.
     */
    public final int buttonSpacing;

    public COUIButton secondaryButton;
    public COUILargeButton primaryButton;

    public SpringAnimator springAnimator;

    /**
     * Half of the content width minus the gap, e.g. width 1000, padding 20 per side, gap 40 gives
     * (1000 - 40 - 40) / 2 = 460.
     */
    public int halfButtonWidth;
    /**
     * Content width, 960 in the same example, which equals the fully grown primary width 460 +
     * (460 + 40).
     */
    public int fullWidth;
    public int buttonHeight;
    /**
     * Last spring value, read by layoutPrimaryButton and onSizeChanged.
     */
    public float animationValue;

    /**
     * Eased scroll progress; lastProgress keeps the previous value so repeated values are skipped.
     */
    public float slideProgress;
    public float lastProgress;

    /**
     * Called only when activeListener is set and without its own null check, so it must be set by
     * then.
     */
    public COUIGuideLayoutContentView.ContentListener stateListener;
    public COUIGuideLayoutContentView.ContentListener activeListener = null;

    public int settledIndex;
    public int targetIndex;
    public int scrollState;
    public int pageCount;

    /**
     * Makes onMeasure assign the initial half widths once, so later spring-driven widths are not
     * overwritten.
     */
    public boolean widthsApplied = false;

    public boolean dualButtonMode = true;


    public GuideButtonLayout(Context context) {
        this(context, null);
    }

    public GuideButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GuideButtonLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        scrollState = 0;
        buttonSpacing = getResources().getDimensionPixelSize(DialogDimens.coui_dialog_guide_button_layout_space);
        initSpring();
        initButtons();
    }

    /**
     * The spring moves towards the target rather than jumping; frames come back through
     * onSpringUpdate.
     */
    public final void setSpringPosition(float progress) {
        springAnimator.animateToPosition(progress);
    }

    public final void notifyPageChanged() {
        if (activeListener != null) {
            activeListener.onPageChanged();
            stateListener.onPageChanged();
        }
    }

    public final void notifySecondaryClicked() {
        if (activeListener != null) {
            activeListener.onSecondaryClicked();
        }
    }

    public final void notifyPrimaryClicked() {
        if (activeListener != null) {
            activeListener.onPrimaryClicked();
        }
    }

    public COUILargeButton getPrimaryButton() {
        return primaryButton;
    }

    public COUIButton getSecondaryButton() {
        return secondaryButton;
    }

    /**
     * Zero bounce means no overshoot, and the value is held to 0..1 so widths and alphas stay in
     * range.
     */
    public final void initSpring() {
        springAnimator = new SpringAnimator(new d_2());
        SpringForce force = new SpringForce(0.0f);
        force.setResponse(0.15f);
        force.setBounce(0.0f);
        springAnimator.setSpring(force);
        springAnimator.setMinValue(0f);
        springAnimator.setMaxValue(1f);
        springAnimator.setMinimumVisibleChange(0.001f);
        springAnimator.addUpdateListener((animation, value, velocity)
                -> onSpringUpdate(animation, value, velocity));
    }

    /**
     * The branch reads dualButtonMode as it stands when the constructor runs; setDualButtonMode
     * only changes the flag afterwards.
     */
    public final void initButtons() {
        secondaryButton = new COUIButton(getContext(), null, ButtonAttrs.couiButtonColorfulWhiteStyle);
        secondaryButton.setOnClickListener(view -> {
            onSecondaryButtonClick(view);
        });

        primaryButton = new COUILargeButton(getContext(), null, ButtonAttrs.couiButtonColorfulLargeStyle);
        primaryButton.setOnClickListener(view -> {
            onPrimaryButtonClick(view);
        });
        if (dualButtonMode) {
            secondaryButton.setVisibility(View.VISIBLE);
            addView(secondaryButton);
            addView(primaryButton);
        } else {
            secondaryButton.setVisibility(View.GONE);
            addView(primaryButton);
        }
    }

    public final void onSpringUpdate(OnSpringUpdateListener animation, float value, float velocity) {
        updateButtonsForOffset(value);
        animationValue = value;
    }

    /**
     * Clicks count only when the secondary button is fully opaque, not while it is fading out.
     */
    public final void onSecondaryButtonClick(final View view) {
        float alpha = secondaryButton.getAlpha();
        if (alpha == 1.0f) {
            notifySecondaryClicked();
        }
    }

    /**
     * In dual mode a click while state is 1 is ignored; otherwise, if the second text is more
     * visible, the primary action fires, and if not, including a tie, the page is advanced and
     * targetIndex is set to the second-to-last page.
     */
    public final void onPrimaryButtonClick(final View view) {
        if (!dualButtonMode) {
            notifyPrimaryClicked();
            return;
        }

        if (scrollState == 1) {
            return;
        }

        if (scrollState == 2) {
            if (primaryButton.getSecondTextAlpha() > primaryButton.getFirstTextAlpha()) {
                notifyPrimaryClicked();
                return;
            } else {
                notifyPageChanged();
                targetIndex = pageCount - 2;
                return;
            }
        }

        if (primaryButton.getFirstTextAlpha() < primaryButton.getSecondTextAlpha()) {
            notifyPrimaryClicked();
        } else {
            notifyPageChanged();
            targetIndex = pageCount - 2;
        }
    }

    /**
     * The start centre is the middle of the primary slot (right slot in left-to-right, left slot
     * otherwise). E.g. padding 20, half 460, gap 40: start 20 + 460 + 40 + 230 = 750, end 500; at
     * progress 0.5 the centre is 625.
     */
    public final void layoutPrimaryButton(final COUILargeButton button, final boolean isRtl) {
        int startX = isRtl
                ? getPaddingLeft() + this.halfButtonWidth / 2
                : getPaddingLeft() + this.halfButtonWidth + this.buttonSpacing + this.halfButtonWidth / 2;

        int endX = getWidth() / 2;
        float progress = animationValue;

        // Moves the button centre from its half-width slot towards the middle of the layout
        float centerX = startX + progress * (endX - startX);

        // Width comes from the layout params that updateButtonsForOffset sets, not from the
        // measured width.
        float halfWidth = button.getLayoutParams().width / 2.0f;
        int top = getPaddingTop();
        button.layout((int)(centerX - halfWidth), top, (int)(centerX + halfWidth), top + buttonHeight);
    }

    @Override
    public void onLayout(final boolean changedFlag, final int leftVal, final int topVal, final int rightVal, final int bottomVal) {
        int width = rightVal - leftVal;
        int height = bottomVal - topVal;

        boolean isRtl = ViewUtils.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;

        int totalHeight = height - getPaddingTop() - getPaddingBottom();
        // Recomputed from the real bounds so the slots match the laid-out size.
        halfButtonWidth = width - getPaddingLeft() - getPaddingRight() - buttonSpacing;
        halfButtonWidth /= 2;
        buttonHeight = totalHeight;

        if (dualButtonMode) {
            if (isRtl) {
                if (secondaryButton.getVisibility() == View.VISIBLE) {
                    int right = getWidth() - getPaddingRight();
                    int left = right - halfButtonWidth;
                    int top = getPaddingTop();
                    int bottom = top + buttonHeight;
                    secondaryButton.layout(left, top, right, bottom);
                }

                if (primaryButton.getVisibility() == View.VISIBLE) {
                    layoutPrimaryButton(primaryButton, true);
                }
            } else {
                if (secondaryButton.getVisibility() == View.VISIBLE) {
                    int left = getPaddingLeft();
                    int top = getPaddingTop();
                    int right = left + halfButtonWidth;
                    int bottom = top + buttonHeight;
                    secondaryButton.layout(left, top, right, bottom);
                }

                if (primaryButton.getVisibility() == View.VISIBLE) {
                    layoutPrimaryButton(primaryButton, false);
                }
            }
        } else {
            // With one button, the primary fills the whole content width whatever its layout
            // params say.
            if (primaryButton.getVisibility() == View.VISIBLE) {
                int right = getWidth() - getPaddingRight();
                int left = getPaddingLeft();
                int top = getPaddingTop();
                int bottom = top + buttonHeight;
                primaryButton.layout(left, top, right, bottom);
            }
        }

    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int btnWidth = width - getPaddingLeft() - getPaddingRight() - buttonSpacing;
        btnWidth /= 2;
        halfButtonWidth = btnWidth;

        fullWidth = width - getPaddingLeft() - getPaddingRight();

        if (!widthsApplied) {
            widthsApplied = true;

            if (secondaryButton.getVisibility() != View.GONE) {
                secondaryButton.getLayoutParams().width = halfButtonWidth;
            }

            if (primaryButton.getVisibility() != View.GONE) {
                primaryButton.getLayoutParams().width = halfButtonWidth;
            }
        }

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Height is the taller child plus vertical padding; width takes the spec size unchanged.
        int maxChildHeight = Math.max(secondaryButton.getMeasuredHeight(), primaryButton.getMeasuredHeight());
        setMeasuredDimension(width, maxChildHeight + getPaddingTop() + getPaddingBottom());
    }

    /**
     * On a width change, resting states are re-synced: at 0 the primary returns to half width; at
     * 1 with its second text fully shown it takes the full width. Intermediate values are left to
     * the spring.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            if (animationValue == 0.0f) {
                if (primaryButton.getLayoutParams().width != halfButtonWidth) {
                    primaryButton.getLayoutParams().width = halfButtonWidth;
                }
            }

            if (animationValue == 1.0f && primaryButton.getSecondTextAlpha() == 1.0f &&
                    primaryButton.getLayoutParams().width != fullWidth) {
                primaryButton.getLayoutParams().width = fullWidth;
            }
        }
    }

    /**
     * States 0 and 1 reset targetIndex to settledIndex; in state 2 a target set by a primary click
     * is kept.
     */
    public void onPageScrollStateChanged(final int state) {
        scrollState = state;
        if (state == 1 || state == 0) {
            targetIndex = settledIndex;
        }
    }

    /**
     * E.g. pageCount 4: startPage is 2, position 2 with offset 0.3 gives 0.3, and position 1 with
     * offset 0.5 gives -0.5, clamped to 0.
     */
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // With fewer than two pages there is no second-to-last page to measure from.
        if (pageCount <= 1) {
            return;
        }
        lastProgress = slideProgress;

        int startPage = pageCount - 2;

        // Progress of the scroll between the second-to-last and the last page
        float progress = position + positionOffset - startPage;
        float clamped = Math.max(0.0f, Math.min(progress, 1.0f));
        slideProgress = clamped;

        float eased = interpolator.getInterpolation(clamped);
        slideProgress = eased;

        // An unchanged value skips both the spring and the text update.
        if (lastProgress == eased) {
            return;
        }

        setSpringPosition(eased);

        // Heading to the last page, the cross-fade runs on 1 - progress, so scrolling back from
        // the last page gives a rising value.
        if (targetIndex == pageCount - 1 && slideProgress < 1.0f) {
            updateButtonTransition(1.0f - slideProgress);
            return;
        }

        if (targetIndex == pageCount - 2 && slideProgress > 0.0f) {
            updateButtonTransition(slideProgress);
        }
    }

    public void setSettledIndex(final int index) {
        settledIndex = index;
    }

    public void clearListener(final COUIGuideLayoutContentView.ContentListener listener) {
        if (activeListener == listener) {
            activeListener = null;
        }
    }

    /**
     * Zero selects two buttons; any other value selects one.
     */
    public void setDualButtonMode(final int mode) {
        dualButtonMode = (mode == 0);
    }

    public void setStateListener(final COUIGuideLayoutContentView.ContentListener listener) {
        stateListener = listener;
    }

    public void setPageCount(final int count) {
        pageCount = count;
    }

    /**
     * fadeOut holds 1 up to 0.5, then falls to 0 at 0.85; fadeIn rises from 0 at 0.5 to 1 at 1.0.
     * E.g. 0.7 gives fadeOut 0.15 / 0.35 ≈ 0.43 and fadeIn 0.4. Which text gets which value
     * depends on targetIndex.
     */
    public final void updateButtonTransition(final float progress) {
        float fadeOutAlpha;
        float fadeInAlpha;

        if (progress > 0.5f) {
            fadeOutAlpha = Math.max(0.0f, Math.min((0.85f - progress) * 1.0f / 0.35f, 1.0f));
        } else {
            fadeOutAlpha = 1.0f;
        }

        fadeInAlpha = Math.max(0.0f, Math.min((progress - 0.5f) / 0.5f, 1.0f));

        if (targetIndex == pageCount - 1 && progress < 1.0f) {
            primaryButton.setFirstTextAlpha(fadeInAlpha);
            primaryButton.setSecondTextAlpha(fadeOutAlpha);
        } else if (targetIndex == pageCount - 2 && progress > 0.0f) {
            primaryButton.setFirstTextAlpha(fadeOutAlpha);
            primaryButton.setSecondTextAlpha(fadeInAlpha);
        }

        // Once one text is fully opaque the other is zeroed; while neither is, the button text is
        // set to an empty string.
        if (primaryButton.getSecondTextAlpha() == 1.0f) {
            primaryButton.setFirstTextAlpha(0.0f);
        } else if (primaryButton.getFirstTextAlpha() == 1.0f) {
            primaryButton.setSecondTextAlpha(0.0f);
        } else {
            primaryButton.setText("");
        }

        primaryButton.invalidate();
    }

    /**
     * Width stays at half until offset 0.2, then grows linearly to the full width at 1.0; e.g. 0.5
     * gives (0.5 - 0.2) / 0.8 = 0.375 and 460 + 500 × 0.375 = 647.
     */
    public final void updateButtonsForOffset(final float offset) {
        float growStart = 0.2f;
        float growRange = 0.8f;

        float clamped = Math.max(0.0f, Math.min(1.0f, (offset - growStart) / growRange));

        ViewGroup.LayoutParams params = primaryButton.getLayoutParams();
        params.width = (int)(halfButtonWidth + (halfButtonWidth + buttonSpacing) * clamped);

        float fadeThreshold = 0.6f;
        float fadeRange = 0.6f;

        // Alpha is 1 at offset 0, 0.5 at 0.3 and 0 from 0.6 on.
        float alpha = Math.max(0.0f, Math.min(1.0f, (fadeThreshold - offset) / fadeRange));

        secondaryButton.setAlpha(alpha);
        // At zero alpha the button becomes GONE, so onLayout skips it and it cannot be clicked.
        if (alpha == 0.0f) {
            secondaryButton.setVisibility(View.GONE);
        } else {
            secondaryButton.setVisibility(View.VISIBLE);
        }

        // The new width and centre take effect only through the next onLayout.
        requestLayout();
    }
}
