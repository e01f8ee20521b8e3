/*
 * connect marks the executor running and moves the work to the disk-IO thread. runBle then bonds,
 * opens the transport and hands it to process, checking isEnd between steps so that a request
 * ended in the meantime stops early. Failures from any stage go through callBleError, which posts
 * to the main thread, ends the state and lets the executor callback take the error before the
 * client gets the error intent. The transport is published in bleTransport so that release,
 * possibly on another thread, can stop it.
 */
package app.fido.executor;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import ble.task.BleBond;
import ble.task.BleSwitch;
import ble.task.TaskCallback;

import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.ble.BleTransport;
import com.garletra.fido2.client.logical.transport.ble.FIDO2BLEDevice;
import com.garletra.fido2.client.logical.transport.ble.FIDO2BLEDeviceNotification;
import com.garletra.fido2.param.client.ClientStatus;

import device.DeviceExecutor;

import fido.TaskExecutor;

import app.fido2.Fido2Client;
import app.util.FidoLogger;

/**
 * Runs one FIDO2 request on a security key over BLE, on the disk-IO thread: the key is bonded
 * first (Bluetooth switched on and the connect permission checked on the way), then the FIDO GATT
 * service is connected through BleTransport and the processor runs over it.
 */
public class BleExecutor extends DeviceExecutor {

    /**
     * Volatile because runBle writes it on the disk-IO thread, while release reads and clears it,
     * for instance from the main-thread error path.
     */
    public volatile BleTransport bleTransport;

    public BleExecutor(Fido2Client client) {
        super(client);
    }

    public void connect(BluetoothDevice device) {
        FidoLogger.info("BleExecutor", "connect");
        // The state is set before the work is posted, so the executor already counts as running
        // while runBle waits in the queue.
        setState(State.RUNNING);
        TaskExecutor.getInstance().postToDiskIo(() -> runBle(device));
    }

    public final void runBle(BluetoothDevice device) {
        BleBond bond = new BleBond(context);
        bond.setDevice(device);
        bond.setPreTask(new BleSwitch(context));
        bond.setPermissionManager(client.getResultHolder());
        // The boolean result is read right after execute returns, so the callbacks below report
        // along the way rather than deciding the outcome.
        boolean bonded = bond.execute(new TaskCallback() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onError(int errCode) {
                // Error code 1 becomes ERROR_BLE_OFF; any other code, for example 2, is reported
                // as UNSUPPORTED.
                callBleError(errCode == 1 ? Fido2ApiClient.Status.ERROR_BLE_OFF : Fido2ApiClient.Status.UNSUPPORTED);
            }

            @Override
            public void onPermissionGranted(String[] permissions) {
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
                // Denied permissions are handed to the executor callback on the main thread, but
                // only if the request has not ended by the time the post runs.
                TaskExecutor.getInstance().postToMain(() -> {
                    if (!isEnd()) {
                        ((Fido2ApiClient.ExecutorCallback) callback).onCredentials(permissions);
                    }
                });
            }
        });
        // A request that ended while bonding stops here, before any GATT connection is opened.
        if (!bonded || isEnd()) {
            return;
        }
        BleTransport transport = new BleTransport(context, device, notification);
        // The transport is published before connect, so a release that runs during the connection
        // attempt can already stop it.
        bleTransport = transport;
        if (!transport.connect()) {
            callBleError(Fido2ApiClient.Status.ERROR_BLE_CONNECT);
            return;
        }
        // The request may have ended while connecting. The transport is stopped here and its
        // AkException ignored, because nothing waits for its result.
        if (isEnd()) {
            try {
                transport.stop();
            } catch (AkException e) {
            }
            return;
        }
        process(transport);
    }

    public final void callBleError(Fido2ApiClient.Status status) {
        FidoLogger.error("BleExecutor", "callBleError status:" + status);
        // Every BLE status produces the same NOT_ALLOWED_ERR response; only the executor callback
        // sees which status it was.
        Intent response = client.getRequest().makeErrorResponse(new Fido2Exception(ClientStatus.NOT_ALLOWED_ERR));
        TaskExecutor.getInstance().postToMain(() -> {
            // Every call runs on the main thread, and the first one sets END. A second report,
            // such as a disconnect after a failed connect, therefore returns here.
            if (isEnd()) {
                return;
            }
            Fido2ApiClient.ExecutorCallback executorCallback = (Fido2ApiClient.ExecutorCallback) callback;
            // END is set before the callback, so anything the callback triggers already sees the
            // request as ended.
            setState(State.END);
            // True means the callback has handled the error; otherwise the client gets the error
            // intent.
            if (!executorCallback.onExecutorError(status, response)) {
                client.notifyCompleted(response);
            }
            // Release comes after the result has been delivered, so the transport is stopped only
            // once nobody waits on it.
            release();
        });
    }

    @Override
    public void release() {
        super.release();
        // The field is read into a local and then cleared, so a later release finds null and does
        // not stop the same transport again.
        BleTransport transport = bleTransport;
        bleTransport = null;
        if (transport != null) {
            try {
                transport.stop();
            } catch (AkException e) {
            }
        }
    }

    /**
     * Held here, since BleTransport keeps its listener only weakly. A disconnect during the
     * request ends it with ERROR_BLE_CONNECT.
     */
    public final FIDO2BLEDeviceNotification notification = new FIDO2BLEDeviceNotification() {
        @Override
        public void onInitialized(FIDO2BLEDevice descriptor) {
        }

        @Override
        public void onConnectionStateChanged(FIDO2BLEDevice descriptor, int state) {
            // Only a disconnect while the request is still open counts as an error. A disconnect
            // caused by release after END is ignored.
            if (state == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED && !isEnd()) {
                callBleError(Fido2ApiClient.Status.ERROR_BLE_CONNECT);
            }
        }

        @Override
        public void onResponseAvailable(FIDO2BLEDevice descriptor, byte[] response) {
        }

        @Override
        public void onKeepAlive(FIDO2BLEDevice descriptor, int reason) {
        }

        @Override
        public void onCharacteristicDataAvailable(FIDO2BLEDevice descriptor, byte[] data) {
        }

        @Override
        public void onException(FIDO2BLEDevice descriptor, String errorMessage) {
        }
    };
}
