package app.fido.executor;

import ble.task.BleScan;

import app.fido2.Fido2Client;

import query.QueryExecutor;

/**
 * Scans for FIDO security keys over BLE; every advertising key found is passed on as a ScanResult
 * until the query is released.
 */
public class BleScanExecutor extends QueryExecutor {

    public BleScanExecutor(Fido2Client client) {
        super(client);
    }

    public void scan() {
        start(new BleScan(context));
    }
}
