package app.fido.executor;

import ble.task.BleIsBonded;

import com.garletra.fido2.client.Fido2ApiClient;

import app.fido2.Fido2Client;
import fido.client.Fido2Cache;

import query.QueryExecutor;

/**
 * Looks up the security key last connected over BLE (its address is cached on connection) among
 * the bonded devices, and passes on that BluetoothDevice, or null when it is no longer bonded.
 */
public class BleCachedExecutor extends QueryExecutor {

    public BleCachedExecutor(Fido2Client client) {
        super(client);
    }

    public void queryCached() {
        BleIsBonded isBonded = new BleIsBonded(context);
        isBonded.setAddress(Fido2Cache.getCache(context));
        start(isBonded);
    }

    /**
     * The lookup gives one answer, which ends the query.
     */
    @Override
    public void onResult(Object result) {
        Fido2ApiClient.BleCallback bleCallback = (Fido2ApiClient.BleCallback) callback;
        release();
        bleCallback.onResult(result);
    }
}
