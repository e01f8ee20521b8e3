/*
 * Holds one int position that starts at -1, below any list index, until setPosition is called.
 */
package app.passkey.viewmodel;

import androidx.lifecycle.ViewModel;

public class PositionViewModel extends ViewModel {
    public int position = -1;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
