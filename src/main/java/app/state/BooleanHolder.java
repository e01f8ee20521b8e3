/*
 * Wraps one boolean flag, false at start, on a ThreadSafeViewModel subclass with plain accessors.
 */
package app.state;

import app.passkey.viewmodel.ThreadSafeViewModel;

public class BooleanHolder extends ThreadSafeViewModel {
    public boolean enabled;

    public BooleanHolder() {}

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
