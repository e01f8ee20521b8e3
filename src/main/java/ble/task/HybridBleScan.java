/*
 * Scans for BLE advertisements that carry service data under either hybrid service UUID and
 * reports one byte array that passes a length check and qrHandler.verifyIntegrity. execute runs
 * the BleSwitch preTask, checks scan permissions and gets the scanner, then starts an unfiltered
 * low-power scan and blocks on a semaphore. A matching result, a scan failure or cancel() releases
 * the semaphore. execute then stops the scan and calls onSuccess with the stored data, which is
 * null after a failure.
 */
package ble.task;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.garletra.fido2.client.hybrid.qr.QrContentsEncoder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import app.util.ByteUtils;
import app.util.FidoLogger;

/**
 * Scans for available BLE peripherals and responds with the first service data
 * for the hybrid service UUIDs that passes the check, or null if the scan fails.
 */
public class HybridBleScan extends BleTask {

    public final ParcelUuid primaryUuid = new ParcelUuid(PRIMARY_UUID);
    public final ParcelUuid secondaryUuid = new ParcelUuid(SECONDARY_UUID);
    /**
     * Must be set through setQrHandler before a scan result arrives, since every result with long
     * enough service data is passed to it.
     */
    public QrContentsEncoder qrHandler;

    public HybridBleScan(Context context) {
        super(context);
        setPreTask(new BleSwitch(context));
    }

    /**
     * @param callback receives the matching service data as a byte array
     */
    @Override
    public boolean execute(TaskCallback callback) {
        FidoLogger.info("HybridBleScan","execute");
        this.callback=callback;
        if (null!=preTask)
        {
            if (!preTask.execute(callback))
            {
                FidoLogger.error("HybridBleScan","execute pre result is false");
                return false;
            }
        }
        if (null==this.callback)
        {
            return false;
        }
        if(!checkPermission(permissionManager.scanPermissions)) {
            FidoLogger.error("HybridBleScan", "execute checkPermission failed");
            return false;
        }
        if (null==this.callback)
        {
            return false;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        if (null == bluetoothLeScanner) {
            FidoLogger.error("HybridBleScan","startLeScan failed by scanner null");
            this.callback.onError(0);
            return false;
        }
        ScanSettings scanSettings = new ScanSettings.Builder().
                setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

        // Kept in a local as well as in releaseSignal, so the scan callback always releases the
        // semaphore of this run.
        final Semaphore signal = new Semaphore(0);
        releaseSignal = signal;
        // Carries the result from the scanner's callback thread to the waiting thread.
        final AtomicReference<byte[]> scanResult = new AtomicReference<>();

        ScanCallback mBleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                byte[] serviceData = null;
                Map<ParcelUuid, byte[]> scanResults = result.getScanRecord().getServiceData();
                // Data under primaryUuid wins when a record carries both UUIDs. Records with
                // neither are ignored without logging.
                if(null != scanResults && scanResults.containsKey(primaryUuid)) {
                    serviceData = scanResults.get(primaryUuid);
                } else if(null != scanResults && scanResults.containsKey(secondaryUuid)) {
                    serviceData = scanResults.get(secondaryUuid);
                } else {
                    return;
                }
                FidoLogger.info("HybridBleScan", "ScanCallback success");

                // Data shorter than 20 bytes, or data that fails the integrity check, is skipped
                // and scanning goes on.
                if (null == serviceData || 20 > serviceData.length) {
                    FidoLogger.error("HybridBleScan","ScanCallback serviceData is null");
                    return;
                }else {
                    if (!qrHandler.verifyIntegrity(serviceData)) {
                        FidoLogger.error("HybridBleScan", "ScanCallback checkServiceData failed");
                        return;
                    }
                }

                scanResult.set(serviceData);
                signal.release();
            }

            @Override
            public void onScanFailed(int errorCode) {
                FidoLogger.info("HybridBleScan","ScanCallback onScanFailed errorCode=" + errorCode);
                TaskCallback currentCallback = HybridBleScan.this.callback;
                if (null != currentCallback) {
                    // A failure reaches the callback twice: first onError with the platform code
                    // here, then onSuccess(null) from execute after the wait ends.
                    currentCallback.onError(errorCode);
                }
                scanResult.set(null);
                signal.release();
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                FidoLogger.info("HybridBleScan","ScanCallback onBatchScanResults size=" + (null == results ? 0 : results.size()));
            }
        };
        FidoLogger.info("HybridBleScan","execute startScan");
        // A null filter list means every advertisement is delivered, and filtering is done in
        // onScanResult.
        bluetoothLeScanner.startScan(null, scanSettings, mBleScanCallback);

        try {
            // An interruption is only logged and handled like a release, so the scan is stopped
            // and the current result, possibly null, is reported.
            releaseSignal.acquire();
        } catch (InterruptedException e) {
            FidoLogger.warn("HybridBleScan",e.toString());
        }

        //stopScan
        try {
            bluetoothLeScanner.stopScan(mBleScanCallback);
        } catch (Exception e) {
            FidoLogger.error("HybridBleScan","BT Adapter is not turned ON");
        }

        FidoLogger.debug("HybridBleScan","execute result:" + ByteUtils.toHex(scanResult.get()));

        // After cancel(), callback is null, so a cancelled scan reports nothing.
        if (null!=this.callback)
        {
            this.callback.onSuccess(scanResult.get());
        }
        FidoLogger.info("HybridBleScan","execute end");
        return true;
    }

    public void setQrHandler(QrContentsEncoder handler) {
        qrHandler = handler;
    }
}
