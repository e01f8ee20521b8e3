/*
 * Adds a waiting flag, false until set, to the BLE view model for a wait screen.
 */
package app.passkey.viewmodel;

public class BleWaitViewModel extends BleViewModel {
    public boolean waiting;

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
}
