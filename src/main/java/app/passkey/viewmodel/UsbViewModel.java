/*
 * Enables USB authenticator work through the shared client and turns each USB callback into a
 * stored listener plus an EventLiveData post. onUsbReady posts to usbEvent. The PIN, retry,
 * blocked and credential-choice paths match the NFC and BLE view models. startUsb does nothing
 * while a USB executor is running.
 */
package app.passkey.viewmodel;

import com.garletra.fido2.client.Fido2ApiClient;

import livedata.EventLiveData;
import fido.client.Fido2Processor;
import app.util.FidoLogger;

import java.util.List;

public class UsbViewModel extends TimeoutViewModel {
    public final EventLiveData usbEvent = new EventLiveData();
    /**
     * usbEnabled is a plain flag that the UI sets. startUsb does not read it.
     */
    public boolean usbEnabled;

    public EventLiveData getUsbEvent() {
        return usbEvent;
    }

    public boolean isUsbEnabled() {
        return usbEnabled;
    }

    public void setUsbEnabled(boolean usbEnabled) {
        this.usbEnabled = usbEnabled;
    }

    public void startUsb() {
        Fido2ApiClient fidoClient = getClient();

        // If a running executor exists, the call only logs. A second startUsb never enables USB
        // twice.
        if (fidoClient.getUsbExecutor() != null && fidoClient.getUsbExecutor().isRunning()) {
            FidoLogger.warn("BaseFragmentViewModel", "enableUsb is running!");
            return;
        }

        fidoClient.enableUsb(new Fido2ApiClient.UsbCallback() {
            @Override
            public void requestPin(Fido2Processor.ResultCallback listener) {
                // The listener is stored before authEvent is posted, so the observer finds it
                // through getAuthResponse.
                authResponse = listener;
                postValue(authEvent, new Object());
            }

            @Override
            public void onUsbReady() {
                // The posted Object carries no data. Only the arrival of the event matters.
                postValue(usbEvent, new Object());
            }

            @Override
            public void onPinVerified() {
                // false: the PIN is verified, and the fragment waits a second before its loading
                // screen (BaseFragment.handlePinResult); that wait's timeout posts true.
                postValue(failureEvent, false);
            }

            @Override
            public void onPinBlocked(Runnable listener) {
                // The observer fetches this Runnable with getCancelAction and runs it.
                cancelAction = listener;
                postValue(cancelEvent, new Object());
            }

            @Override
            public void confirmPinRetry(Fido2Processor.ResultCallback listener) {
                // Retry uses its own listener slot. pairingEvent carries false.
                secondaryAuthResponse = listener;
                postValue(pairingEvent, false);
            }

            @Override
            public void requestCredentialSelection(List results, Fido2Processor.ResultCallback listener) {
                // The candidate list goes out as is, and the answer goes back through
                // listAuthResponse.
                listAuthResponse = listener;
                postValue(listEvent, results);
            }

            @Override
            public boolean onUsbError(Fido2ApiClient.Status status) {
                // Returns false for every status, so no USB error is marked as handled here.
                return false;
            }
        });
    }
}
