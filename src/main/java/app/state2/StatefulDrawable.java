/*
 * A Drawable that forwards its StateListener and StateTarget calls to a StateDelegate created with
 * its name and itself, so subclasses only need to draw. Before Drawable's default handling,
 * onStateChange passes the new state array to the delegate. The delegate answers isStateful, so it
 * decides whether the framework sends state changes here at all.
 */
package app.state2;

import android.graphics.drawable.Drawable;

public abstract class StatefulDrawable extends Drawable implements StateListener , StateTarget  {

    public final StateDelegate helper;

    public StatefulDrawable(String name) {
        super();
        // The delegate is created in the constructor, so it exists before any forwarded call. It
        // receives this before the subclass's own fields are set.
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

    /**
     * Not final, so a subclass can intercept a state change before it reaches the delegate.
     */
    @Override
    public void changeState(int fidoState,
                  boolean retryCurrent, boolean isDelay, boolean force) {
        helper.changeState(fidoState, retryCurrent, isDelay, force);
    }

    @Override
    public void getRequestOptions() {
        helper.getRequestOptions();
    }

    @Override
    public void getClientType() {
        helper.getClientType();
    }

    public final int getTimeoutSeconds() {
        return helper.getTimeoutSeconds();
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

    public final boolean onTimeout() {
        return helper.onTimeout();
    }

    public final boolean isHighlighted() {
        return helper.isHighlighted();
    }

    @Override
    public final boolean isStateful() {
        return helper.isStateful();
    }

    public void setCancelable(boolean cancelable) {
        helper.setCancelable(cancelable);
    }

    public boolean hasState(int state) {
        return helper.hasState(state);
    }

    @Override
    public boolean onStateChange(final int[] state) {
        // The delegate's result is ignored. The return value is Drawable's, whose default is
        // false, so this method alone does not ask for a redraw.
        helper.onStateChange(state);
        return super.onStateChange(state);
    }

    public void resetState() {
        helper.resetState();
    }

    public void refreshState() {
        helper.refreshState();
    }

}
