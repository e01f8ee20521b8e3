package com.garberex.appcompat.poplist;

import android.view.View;

import popup.PopList;

/**
 * Base class for the animations of a pop list
 */
public abstract class PopListAnimator {

    // The pop list this animator works on
    public PopList popList;

    // The content view in the pop-up window
    public View contentView;

    // The anchor view of the pop-up window
    public View anchorView;

    // The arrow view in the pop-up window
    public View arrowView;

    // The listener to monitor the animation
    public PopListAnimatorListener listener = null;
    /**
     * Sets the pop list this animator works on
     *
     * @param popList pop list
     */
    public void setPopList(PopList popList) {
        this.popList = popList;
    }

    /**
     * The content view in the pop-up window
     *
     * @param contentView content view
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * The anchor view of the window
     *
     * @param anchorView anchor view
     */
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Listener to monitor the different stages of the animation
     *
     * @param listener listen to events
     */
    public void setListener(PopListAnimatorListener listener) {
        // The listener starts null and may be reset to null, so subclasses must check it before
        // notifying.
        this.listener = listener;
    }

    /**
     * Arrow view in pop-up window
     *
     * @param arrowView The arrow view of the window
     */
    public void setArrowView(View arrowView) {
        this.arrowView = arrowView;
    }

    public abstract void startAnimation();

    /**
     * The public entry points always pass true to the matching animate method.
     */
    public final void show() {
        animateShow(true);
    }

    public abstract void animateShow(boolean start);

    public final void hide() {
        animateHide(true);
    }

    public abstract void animateHide(boolean start);

    public final void enter() {
        animateEnter(true);
    }

    public abstract void animateEnter(boolean start);

    public final void exit() {
        animateExit(true);
    }

    public abstract void animateExit(boolean start);

    /**
     * Subclasses report the reset through onResetStart and onResetEnd.
     */
    public abstract void reset();

    /**
     * Each stage has a start/end pair, notified by subclasses around the matching animate call.
     */
    public interface PopListAnimatorListener {
        void onShowStart();

        void onShowEnd();

        void onHideStart();

        void onHideEnd();

        void onEnterStart();

        void onEnterEnd();

        void onExitStart();

        void onExitEnd();

        void onResetStart();

        void onResetEnd();
    }
}
