/*
 * Checks for Bluetooth LE support and connect permission, and turns the adapter on if it is off,
 * waiting up to three seconds for the state broadcast. The return value tells whether the adapter
 * is enabled at the end. No success callback is ever made, so tasks that use it as preTask read
 * only its boolean result.
 */
package ble.task;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import app.util.FidoLogger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Makes sure Bluetooth LE is supported and switches the adapter on if it is off.
 */

public class BleSwitch extends BleTask {

    public BleSwitch(Context context) {
        super(context);
    }

    @Override
    public boolean execute(TaskCallback callback) {
        FidoLogger.info("BleSwitch","execute");
        this.callback =callback;
        // A missing feature or a missing adapter reports error 0 and returns false.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                || null== bluetoothManager.getAdapter()) {
            // Device does not support Bluetooth
            FidoLogger.error("BleSwitch","Bluetooth LE is not supported");
            if (null != this.callback) {
                this.callback.onError(0);
            }
            return false;
        } else  {
            if(!checkPermission(permissionManager.connectPermissions)) {
                FidoLogger.error("BleSwitch", "execute checkPermission failed");
                return false;
            }
            boolean enabled = bluetoothManager.getAdapter().isEnabled();
            FidoLogger.info("BleSwitch","Bluetooth isEnabled:" + enabled);
            // When Bluetooth is already on, execute returns at once without registering a receiver
            // or touching releaseSignal.
            if (enabled)
            {
                return true;
            }
            releaseSignal = new Semaphore(0);
            BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    FidoLogger.info("BleSwitch","mBluetoothReceiver onReceive state=" +state);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                        // Intermediate states such as turning on are ignored; only a settled on or
                        // off state ends the wait.
                        case BluetoothAdapter.STATE_OFF:
                            FidoLogger.info("BleSwitch","BT switch status: " + (state == BluetoothAdapter.STATE_ON));
                            if (releaseSignal != null) {
                                releaseSignal.release();
                            }
                            break;
                    }
                }
            };
            IntentFilter stateFilter=new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered before enable() so the state change it causes cannot
            // arrive unheard.
            context.registerReceiver(bleStateReceiver,stateFilter);
            bluetoothManager.getAdapter().enable();
            boolean isLocked=false;
            try {
                // A timeout or an interruption is only logged. The outcome is decided by isEnabled
                // below, so an adapter that turns on late still counts if it is on by then.
                isLocked =  releaseSignal.tryAcquire(3, TimeUnit.SECONDS);
                FidoLogger.debug("BleSwitch","mBluetoothManager.getAdapter().enable() isLocked=" +isLocked);
                if (!isLocked)
                {
                    FidoLogger.error("BleSwitch","mBluetoothManager.getAdapter().enable() timeout");
                }
            } catch (InterruptedException e) {
                FidoLogger.error("BleSwitch",e.toString());
            }
            context.unregisterReceiver(bleStateReceiver);
            boolean ret = bluetoothManager.getAdapter().isEnabled();
            // Error 1 is reported only when the adapter is still off.
            if (null != this.callback && !ret) {
                this.callback.onError(1);
            }
            return ret;
        }
    }
}
