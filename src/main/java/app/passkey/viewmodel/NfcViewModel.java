/*
 * Starts and stops NFC reading through the shared client for an activity. PIN, retry, blocked and
 * credential-choice callbacks are turned into stored listeners plus EventLiveData posts, as in the
 * other transport view models. A second startNfc call is ignored while an NFC executor is running.
 * onCleared disables NFC.
 */
package app.passkey.viewmodel;

import android.app.Activity;
import android.content.Intent;

import com.garletra.fido2.client.Fido2ApiClient;

import fido.client.Fido2Processor;
import app.util.FidoLogger;

import java.util.List;

public class NfcViewModel extends TimeoutViewModel {

    public void startNfc(Activity activity) {
        // Only logs. getClient logs again and then performs the cast, so a wrong client type still
        // ends in ClassCastException below.
        if (!(client instanceof Fido2ApiClient)) {
            FidoLogger.error("BaseFragmentViewModel", "mClient is not a instance of Fido2ApiClient!");
        }

        Fido2ApiClient fido2ApiClient = getClient();
        // If an executor exists and is running, the method returns. Repeated calls therefore never
        // enable NFC twice.
        if (fido2ApiClient.getNfcExecutor() != null && fido2ApiClient.getNfcExecutor().isRunning()) {
            FidoLogger.warn("BaseFragmentViewModel", "enableNfc is running!");
            return;
        }

        fido2ApiClient.enableNfc(activity, new Fido2ApiClient.NfcCallback() {
            @Override
            public boolean onNfcError(Fido2ApiClient.Status error, Intent intent) {
                // Returns false for every status, so no NFC error is treated as handled here.
                return false;
            }

            @Override
            public void requestPin(Fido2Processor.ResultCallback listener) {
                // The listener is stored before authEvent is posted, so the observer can fetch it
                // with getAuthResponse.
                authResponse = listener;
                postValue(authEvent, new Object());
            }

            @Override
            public void onPinVerified() {
                // false: the PIN is verified, and the fragment waits a second before its loading
                // screen (BaseFragment.handlePinResult); that wait's timeout posts true.
                postValue(failureEvent, false);
            }

            @Override
            public void onPinBlocked(Runnable listener) {
                // The observer runs this Runnable through getCancelAction. The posted Object
                // carries no data.
                cancelAction = listener;
                postValue(cancelEvent, new Object());
            }

            @Override
            public void confirmPinRetry(Fido2Processor.ResultCallback listener) {
                // The retry listener goes into its own field, and pairingEvent carries false.
                secondaryAuthResponse = listener;
                postValue(pairingEvent, false);
            }

            @Override
            public void requestCredentialSelection(List results, Fido2Processor.ResultCallback listener) {
                // The candidate list goes out as is. The observer answers through
                // getListAuthResponse.
                listAuthResponse = listener;
                postValue(listEvent, results);
            }
        });
    }

    @Override
    public void onCleared() {
        super.onCleared();
        FidoLogger.info("BaseFragmentViewModel", "onCleared");
        // Assumes the client is still set. A null client would throw NullPointerException during
        // clearing.
        getClient().disableNfc();
    }
}
