/*
 * Drives BLE work through the shared client and turns each client callback into an EventLiveData
 * post for the fragment. startDeviceScan and startLeScan each disable their query before starting
 * it again. connectDevice disables hybrid BLE, then enables BLE for one device. During
 * connectDevice, any callback that needs a user answer first stores the client's listener in a
 * TimeoutViewModel field, then posts an event, so the observer can read the listener back through
 * its getter. onCleared disables the scanned query, the cached query and hybrid BLE.
 */
package app.passkey.viewmodel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.garletra.fido2.client.Fido2ApiClient;

import livedata.EventLiveData;
import fido.client.Fido2Processor;
import app.util.FidoLogger;

import java.util.List;

public class BleViewModel extends TimeoutViewModel {
    public final EventLiveData errorEvent = new EventLiveData();
    public final EventLiveData deviceEvent = new EventLiveData();
    public final EventLiveData scanResultEvent = new EventLiveData();
    public final EventLiveData namesEvent = new EventLiveData();
    public final EventLiveData intentEvent = new EventLiveData();
    public final EventLiveData unavailableEvent = new EventLiveData();

    /**
     * device and bleEnabled are plain fields that the UI sets and reads. Nothing in this class
     * changes them.
     */
    public BluetoothDevice device;
    public boolean bleEnabled;

    public EventLiveData getIntentEvent() {
        return intentEvent;
    }

    public EventLiveData getNamesEvent() {
        return namesEvent;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public EventLiveData getErrorEvent() {
        return errorEvent;
    }

    public EventLiveData getDeviceEvent() {
        return deviceEvent;
    }

    public EventLiveData getScanResultEvent() {
        return scanResultEvent;
    }

    public boolean isBleEnabled() {
        return bleEnabled;
    }

    public void startDeviceScan() {
        // Disabling before querying means every scan starts from a disabled cached query.
        // startLeScan uses the same pairing with the scanned calls.
        getClient().disableBleCached();
        getClient().queryBleCached(new Fido2ApiClient.BleCallback() {
            @Override
            public void onCachedResult(String[] supportedNames) {
                // The supported names go to the UI so it can ask for permissions.
                // onScanResult posts nothing.
                postValue(namesEvent, supportedNames);
            }

            @Override
            public void onScanResult(String[] supportedNames) {

            }

            @Override
            public void onError(Fido2ApiClient.Status error) {
                postValue(errorEvent, error);
            }

            @Override
            public void onResult(Object data) {
                // The cached query delivers each result as an Object. Anything other than a
                // BluetoothDevice throws ClassCastException here.
                onDevice((BluetoothDevice) data);
            }

            // This is a helper, not an override. It is reached only through onResult.
            public void onDevice(BluetoothDevice data) {
                postValue(deviceEvent, data);
            }
        });
    }

    public void startLeScan() {
        // Mirrors startDeviceScan. The difference is that results are ScanResult objects and go to
        // scanResultEvent.
        getClient().disableBleScanned();
        getClient().queryBleScanned(new Fido2ApiClient.BleCallback() {
            @Override
            public void onCachedResult(String[] supportedNames) {
                postValue(namesEvent, supportedNames);
            }

            @Override
            public void onScanResult(String[] supportedNames) {

            }

            @Override
            public void onError(Fido2ApiClient.Status error) {
                postValue(errorEvent, error);
            }

            @Override
            public void onResult(Object data) {
                // Calls the ScanResult overload below, not the String[] override above, which
                // posts nothing.
                onScanResult((ScanResult) data);
            }

            public void onScanResult(ScanResult data) {
                postValue(scanResultEvent, data);
            }
        });
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setBleEnabled(boolean bleEnabled) {
        this.bleEnabled = bleEnabled;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        FidoLogger.info("BleFragmentViewModel", "onCleared");
        // getClient must still be non-null here. A null client would throw NullPointerException
        // during clearing.
        getClient().disableBleScanned();
        getClient().disableBleCached();
        getClient().disableHybridBle();
    }

    public EventLiveData getUnavailableEvent() {
        return unavailableEvent;
    }

    public void connectDevice(BluetoothDevice data) {
        // Any hybrid BLE session is turned off before this device connection starts.
        getClient().disableHybridBle();
        getClient().enableBle(data, new Fido2ApiClient.ExecutorCallback() {
            @Override
            public void onCredentials(String[] supportedNames) {
                postValue(namesEvent, supportedNames);
            }

            @Override
            public void onAccounts(String[] supportedNames) {
                // Only logs. No event is posted for accounts.
                FidoLogger.info("BleFragmentViewModel", "onBlePermissionGranted");
            }

            @Override
            public void onCancel() {
                // Posts false to unavailableEvent when the client cancels.
                postValue(unavailableEvent, false);
            }

            @Override
            public boolean onExecutorError(Fido2ApiClient.Status error, Intent intent) {
                // Only a BLE connect error is handled here. Its intent goes to intentEvent, and
                // true tells the client it was handled. Every other status returns false.
                if (error == Fido2ApiClient.Status.ERROR_BLE_CONNECT) {
                    FidoLogger.info("BleFragmentViewModel", "ERROR_BLE_CONNECT!");
                    postValue(intentEvent, intent);
                    return true;
                }

                return false;
            }

            @Override
            public void requestPin(Fido2Processor.ResultCallback listener) {
                // The listener is stored before the post. An observer that reacts at once will
                // then find it through getAuthResponse.
                authResponse = listener;
                postValue(authEvent, new Object());
            }

            @Override
            public void onPinVerified() {
                // This is the same false signal on failureEvent that the NFC and USB callbacks
                // send. TimeoutViewModel.onTimeout sends true on the same event.
                postValue(failureEvent, false);
            }

            @Override
            public void onPinBlocked(Runnable listener) {
                // The observer later runs cancelAction, which it gets through getCancelAction. The
                // posted Object carries no data.
                cancelAction = listener;
                postValue(cancelEvent, new Object());
            }

            @Override
            public void confirmPinRetry(Fido2Processor.ResultCallback listener) {
                // The retry listener has its own field, so a pending PIN listener in authResponse
                // is not overwritten.
                secondaryAuthResponse = listener;
                postValue(pairingEvent, false);
            }

            @Override
            public void requestCredentialSelection(List results, Fido2Processor.ResultCallback listener) {
                // The candidate list goes out as is. The chosen entry is reported back through
                // listAuthResponse.
                listAuthResponse = listener;
                postValue(listEvent, results);
            }
        });
    }
}
