package query;

import ble.task.BleTask;
import ble.task.TaskCallback;

import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.client.executor.Fido2Executor;

import app.fido2.Fido2Client;
import app.util.FidoLogger;

/**
 * Base of the Bluetooth queries (scanned or cached security keys). The query runs one BLE task;
 * each result goes to BleCallback.onResult, missing permissions to onCachedResult (the UI asks for
 * them), and a failure to onError. A permission or error report ends the query.
 */
public abstract class QueryExecutor extends Fido2Executor {

    public BleTask task;

    public QueryExecutor(Fido2Client client) {
        super(client);
    }

    public final void start(BleTask bleTask) {
        setState(State.RUNNING);
        task = bleTask;
        task.setPermissionManager(client.getResultHolder());
        task.executeAsync(new TaskCallback() {
            @Override
            public void onSuccess(Object result) {
                if (!isEnd()) {
                    onResult(result);
                }
            }

            @Override
            public void onError(int errCode) {
                // The tasks report 0 when LE is unsupported, 1 when the adapter stayed off, 2 when
                // location is off and 3 when the scan failed.
                onQueryError(errCode == 0 ? Fido2ApiClient.Status.UNSUPPORTED
                        : errCode == 1 ? Fido2ApiClient.Status.ERROR_BLE_OFF : Fido2ApiClient.Status.ERROR_BLE_SCAN);
            }

            @Override
            public void onPermissionGranted(String[] permissions) {
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
                if (isEnd()) {
                    return;
                }
                Fido2ApiClient.BleCallback bleCallback = (Fido2ApiClient.BleCallback) callback;
                release();
                bleCallback.onCachedResult(permissions);
            }
        });
    }

    public void onResult(Object result) {
        ((Fido2ApiClient.BleCallback) callback).onResult(result);
    }

    public final void onQueryError(Fido2ApiClient.Status status) {
        FidoLogger.error("QueryExecutor", "onQueryError " + status);
        if (isEnd()) {
            return;
        }
        Fido2ApiClient.BleCallback bleCallback = (Fido2ApiClient.BleCallback) callback;
        release();
        bleCallback.onError(status);
    }

    @Override
    public void release() {
        super.release();
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
