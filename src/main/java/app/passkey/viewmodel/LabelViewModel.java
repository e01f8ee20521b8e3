/*
 * Keeps a single label string, null until setLabel runs.
 */
package app.passkey.viewmodel;

import androidx.lifecycle.ViewModel;

public class LabelViewModel extends ViewModel {
    public String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
