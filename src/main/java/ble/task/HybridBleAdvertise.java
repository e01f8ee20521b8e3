/*
 * Starts a BLE advertisement that carries serviceData under PRIMARY_UUID and keeps it running
 * until cancel() stops it. execute checks the data, runs the BleSwitch preTask, checks advertise
 * permissions and gets the advertiser. It returns true as soon as advertising has been requested.
 * The advertiser and its callback are kept in fields so cancel() can stop that same advertisement.
 */
package ble.task;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import app.util.FidoLogger;

/**
 * Advertises the hybrid service data over BLE.
 */
public class HybridBleAdvertise extends BleTask {
    /**
     * Set through setServiceData before execute. Null or empty data makes execute return false
     * before any Bluetooth step and without any callback.
     */
    public byte[] serviceData;
    public BluetoothLeAdvertiser advertiser;
    public AdvertiseCallback advertiseCallback;

    public HybridBleAdvertise(Context context) {
        super(context);
        setPreTask(new BleSwitch(context));
    }

    @Override
    public void cancel() {
        // super.cancel() clears callback first, so the permission check below reports nothing.
        super.cancel();
        if (null != advertiser && null != advertiseCallback)
        {
            // Advertising is stopped only while advertise permission is still granted, but both
            // references are cleared either way, so a later cancel() does nothing.
            if (checkPermission(permissionManager.advertisePermissions)) {
                advertiser.stopAdvertising(advertiseCallback);
                FidoLogger.info("HybridBleAdvertise","cancel stopAdvertising");
            }
            if (null!=advertiseCallback)
            {
                advertiseCallback = null;
            }
            if (null!=advertiser)
            {
                advertiser = null;
            }
        }
    }

    @Override
    public boolean execute(TaskCallback callback) {
        FidoLogger.info("HybridBleAdvertise","execute");
        this.callback=callback;
        // This is checked before the preTask, so missing data never switches Bluetooth on.
        if (null==serviceData||0==serviceData.length)
        {
            FidoLogger.error("HybridBleAdvertise","execute failed by serviceData is null");
            return false;
        }
        if (null!=preTask)
        {
            if(!preTask.execute(callback))
            {
                FidoLogger.error("HybridBleAdvertise", "execute pre result is false");
                return false;
            }
        }
        if (null==this.callback)
        {
            return false;
        }

        if (!checkPermission(permissionManager.advertisePermissions)) {
            FidoLogger.error("HybridBleAdvertise", "execute checkPermission failed");
            return false;
        }
        if (null==this.callback)
        {
            return false;
        }
        advertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
        if (null==advertiser)
        {
            FidoLogger.error("HybridBleAdvertise","getBluetoothLeAdvertiser failed");
            this.callback.onError(0);
            return false;
        }

        // The same UUID is listed as a service and also used as the key of the service data.
        ParcelUuid parcelUuid = new ParcelUuid(PRIMARY_UUID);

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // Specify the service data to broadcast.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(parcelUuid)
                .addServiceData(parcelUuid, serviceData)
                .build();

        // Success is only logged. A start failure passes the platform error code to the callback
        // unchanged, unlike the fixed codes used by the other tasks.
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                FidoLogger.info("HybridBleAdvertise", "AdvertiseCallback onStartSuccess");
            }

            @Override
            public void onStartFailure(int errorCode) {
                FidoLogger.error("HybridBleAdvertise","AdvertiseCallback onStartFailure errorCode:" + errorCode);
                if (null != HybridBleAdvertise.this.callback) {
                    HybridBleAdvertise.this.callback.onError(errorCode);
                }
            }
        };
        // Advertise until cancel() stops it
        advertiser.startAdvertising(settings, data, advertiseCallback);
        // No onSuccess is ever sent. Returning true only means startAdvertising was called, and
        // the outcome arrives later on the advertise callback.
        FidoLogger.info("HybridBleAdvertise","execute end");
        return true;
    }

    public void setServiceData(byte[] serviceData) {
        this.serviceData = serviceData;
        FidoLogger.info("HybridBleAdvertise","setServiceData length=" +(null == serviceData ? 0 : serviceData.length));
    }
}
