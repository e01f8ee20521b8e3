/*
 * Looks up a device by address among the adapter's bonded devices and reports it, or null, through
 * the callback. A BleSwitch preTask first makes sure Bluetooth is on.
 */
package ble.task;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import app.util.FidoLogger;

import java.util.Set;

/**
 * check if a device is already bonded
 */

public class BleIsBonded extends BleTask {
    public String address;

    public BleIsBonded(Context context) {
        super(context);
        setPreTask(new BleSwitch(context));
    }

    @Override
    public boolean execute(TaskCallback callback) {
        FidoLogger.info("AkBleIsBonded","execute");
        this.callback = callback;
        if(null != preTask) {
            if (!preTask.execute(callback)) {
                FidoLogger.error("AkBleIsBonded","execute pre result is false");
                return false;
            }
        }
        if(null == this.callback) {
            return false;
        }
        // A null or empty address gives onSuccess(null) without querying the adapter.
        if (TextUtils.isEmpty(address)) {
            this.callback.onSuccess(null);
        } else {
            BluetoothDevice storedDevice = null;
            Set<BluetoothDevice> devices = bluetoothManager.getAdapter().getBondedDevices();
            if (null != devices) {
                for (BluetoothDevice device : devices) {
                    // The match is an exact, case-sensitive string comparison and the first match
                    // wins. No match leaves storedDevice null, which is then reported.
                    if (address.equals(device.getAddress())) {
                        storedDevice = device;
                        break;
                    }
                }
            }
            this.callback.onSuccess(storedDevice);
        }
        FidoLogger.info("AkBleIsBonded","execute end");
        return true;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
