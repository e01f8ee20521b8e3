/*
 * Pairs a text value with an enabled flag on a ThreadSafeViewModel subclass; the text starts null
 * and the flag false, and both change only through setters or the public fields.
 */
package app.state;

import app.passkey.viewmodel.ThreadSafeViewModel;

public class StringState extends ThreadSafeViewModel {

    public String text;
    public boolean enabled;

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
