/*
 * Applies StatefulDrawable's forwarding to a RippleDrawable. It is built with a transparent ripple
 * colour and no content or mask layer, so nothing visible is drawn unless a subclass adds them. It
 * does not override onStateChange, so state changes go only to RippleDrawable's own handling. The
 * delegate still decides isStateful.
 */
package app.state2;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;

public abstract class StatefulRippleDrawable extends RippleDrawable implements StateListener , StateTarget {

    public final StateDelegate helper;

    public StatefulRippleDrawable(String name) {
        // The transparent colour hides the ripple, and the two nulls leave the content and mask
        // layers empty.
        super(ColorStateList.valueOf(Color.TRANSPARENT),
                null,
                null
        );
        helper = new StateDelegate(name, this);
    }

    @Override
    public final void start() {
        helper.start();
    }

    @Override
    public final void stop() {
        helper.stop();
    }

    @Override
    public final void checkCanNotify() {
        helper.checkCanNotify();
    }

    @Override
    public final void getCallerPackageName() {
        helper.getCallerPackageName();
    }

    @Override
    public void changeState(int fidoState,
                  boolean retryCurrent, boolean isDelay, boolean force) {
        helper.changeState(fidoState, retryCurrent, isDelay, force);
    }

    /**
     * Final here, unlike in StatefulDrawable, so subclasses cannot change how these calls reach
     * the delegate.
     */
    @Override
    public final void getRequestOptions() {
        helper.getRequestOptions();
    }

    @Override
    public final void getClientType() {
        helper.getClientType();
    }


    public boolean isQrAvailable() {
        return helper.isQrAvailable();
    }

    public final boolean needsUserVerification() {
        return helper.needsUserVerification();
    }

    public final boolean isRequestSupported() {
        return helper.isRequestSupported();
    }

    public final boolean hasHybridHand() {
        return helper.hasHybridHand();
    }

    public final boolean isActiveState() {
        return helper.isActiveState();
    }

    public boolean hasState(int state) {
        return helper.hasState(state);
    }

    public void setCancelable(boolean cancelable) {
        helper.setCancelable(cancelable);
    }

    /**
     * The framework uses this answer to decide whether to deliver state changes, so the delegate
     * rather than RippleDrawable controls ripple state updates.
     */
    @Override
    public final boolean isStateful() {
        return helper.isStateful();
    }

}
