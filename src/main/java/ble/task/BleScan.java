/*
 * Scans for BLE peripherals advertising either of two service UUIDs and hands each acceptable
 * ScanResult to the callback, possibly many times, until cancel() ends the run. execute first runs
 * the BleSwitch preTask, then checks scan permissions, the location setting and the scanner. Each
 * failure returns false; the location and scanner cases also report error codes 2 and 0. After
 * starting the scan it blocks on releaseSignal, then stops the scan and returns true.
 */
package ble.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import app.fido2.AbstractFido2Application;

import com.garletra.fido2.client.logical.transport.ble.BleConstants;

import fido.FeatureSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.util.FidoLogger;

/**
 * Scans for available BLE peripherals and responds with a ScanResult.
 */

public class BleScan extends BleTask {

    public BleScan(Context context) {
        super(context);
        setPreTask(new BleSwitch(context));
    }

    @Override
    public boolean execute(TaskCallback callback) {
        FidoLogger.info("AkBleScan","execute");
        this.callback = callback;
        if(null != preTask) {
            if (!preTask.execute(callback)) {
                FidoLogger.error("AkBleScan","execute pre result is false");
                return false;
            }
        }
        if(null == this.callback) {
            return false;
        }
        // checkPermission reports granted or denied to the callback itself, so here only a log
        // line is added.
        if (!checkPermission(permissionManager.scanPermissions)) {
            FidoLogger.error("AkBleScan","execute checkPermission failed");
            return false;
        }
        // This is re-checked because cancel() on another thread can clear callback at any point.
        if(null == this.callback) {
            return false;
        }

        // Scanning needs the location setting to be switched on.
        if(!FeatureSupport.isSupported(AbstractFido2Application.getAppContext())){
            FidoLogger.error("AkBleScan", "execute location disabled");
            if (null != this.callback) {
                this.callback.onError(2);
            }
            return false;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        if (null == bluetoothLeScanner)
        {
            FidoLogger.error("AkBleScan","startLeScan failed by scanner null");
            if (null!=this.callback)
            {
                this.callback.onError(0);
            }
            return false;
        }
        // This callback runs on a thread chosen by the scanner, so it reads the volatile callback
        // through BleScan.this each time instead of holding a local copy.
        ScanCallback mBleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice bluetoothDevice = result.getDevice();

                int advertiseFlags = result.getScanRecord().getAdvertiseFlags();
                FidoLogger.info("AkBleScan", "onScanResult: device advertise flag is "+ advertiseFlags );
                // if advertise flag is not set then discard the scanned device
                if (advertiseFlags == -1)
                {
                    FidoLogger.error("AkBleScan","Scanned device is discarded since ad flags are not set");
                    return;
                }
                // Worked cases: flags 0x06 set only bit 0x02 and pass; 0x05 set only 0x01 and
                // pass; 0x03 set both and are dropped by the check below; 0x04 set neither and are
                // dropped by the next check.
                boolean advertiseFlagLE = (advertiseFlags & 0x02) != 0;
                boolean advertiseFlagLimitedLE = (advertiseFlags & 0x01) != 0;
                if(!(advertiseFlagLE || advertiseFlagLimitedLE))
                {
                    FidoLogger.error("AkBleScan","Scanned device discarded since the advertise flag is " + advertiseFlags);
                    return;
                }
                if(advertiseFlagLE && advertiseFlagLimitedLE)
                {
                    FidoLogger.error("AkBleScan","Advertise flag for device is impossible " + advertiseFlags);
                    return;
                }
                FidoLogger.info("AkBleScan", "onScanResult: found device " + (bluetoothDevice.getName() == null ? bluetoothDevice.getAddress() : bluetoothDevice.getName()));

                if (null!=BleScan.this.callback)
                {
                    BleScan.this.callback.onSuccess(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                FidoLogger.error("AkBleScan","onScanFailed errorCode=" + errorCode);
                if (null!=BleScan.this.callback)
                {
                    // The platform error code is only logged. The callback always gets 3, and the
                    // wait continues until cancel().
                    BleScan.this.callback.onError(3);
                }
            }

            // With a report delay of 0, results arrive through onScanResult, so batches are only
            // logged.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                FidoLogger.info("AkBleScan","onBatchScanResults");
            }
        };


        // A result that matches any filter in the list is reported, so devices with either service
        // UUID are found.
        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleConstants.FIDO2_SERVICE)).build());
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleConstants.FIDO2_SERVICE2)).build());

        ScanSettings scanSettings = new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        // Only cancel() releases this semaphore. It is made before the scan starts, so a cancel
        // from the first scan result already finds it.
        releaseSignal = new Semaphore(0);
        bluetoothLeScanner.startScan(scanFilters, scanSettings, mBleScanCallback);
        try {
            // Only cancel() wakes this, so the scan keeps running and reporting results until
            // then. An interruption also ends the wait and goes on to stop the scan.
            releaseSignal.acquire();
        } catch (InterruptedException e) {
            FidoLogger.warn("AkBleScan",  e.toString());
        }
        //stopScan
        try {
            // stopScan can throw when the adapter has been switched off in the meantime. The
            // exception is logged and execute still returns true.
            bluetoothLeScanner.stopScan(mBleScanCallback);
        } catch (Exception e) {
            FidoLogger.error("AkBleScan","BT Adapter is not turned ON");
        }
        FidoLogger.info("AkBleScan","execute end");
        return true;
    }
}
