/*
 * Holds the BLE device list and the selected index for a list screen, on top of the BLE scan and
 * connect behaviour that it inherits.
 */
package app.passkey.viewmodel;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceListViewModel extends BleViewModel {
    /**
     * getDevices returns this same mutable list, so callers add and clear entries in place.
     */
    public final List devices = new ArrayList<>();
    /**
     * Starts at 0. setSelectedIndex does no bounds check against devices.
     */
    public int selectedIndex = 0;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public List getDevices() {
        return devices;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
