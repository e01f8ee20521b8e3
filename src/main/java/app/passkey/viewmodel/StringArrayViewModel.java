/*
 * Keeps a String array, null until set. The caller's array is stored and returned as is.
 */
package app.passkey.viewmodel;

import androidx.lifecycle.ViewModel;

public class StringArrayViewModel extends ViewModel {
    public String[] supportedNames;

    public String[] getSupportedNames() {
        return supportedNames;
    }

    public void setSupportedNames(String[] supportedNames) {
        this.supportedNames = supportedNames;
    }
}
