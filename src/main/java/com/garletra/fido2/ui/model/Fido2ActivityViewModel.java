/*
 * Drives the main FIDO2 request screen. initClient builds a single Fido2ApiClient from the request
 * intent and caller package, and setClientListener enables its internal callback. Each callback
 * stores the transports offered by the request, keeps the prompt's messenger and posts the prompt
 * data for the UI. The transport queries read that latest transport set, and the Bluetooth and NFC
 * checks also require the adapter on the device. On completion the result intent is posted, the
 * pending messenger answered with null and the outcome tracked; finishWithResult then delivers the
 * intent to either the calling activity or a service messenger and closes the tracked activities.
 */
package com.garletra.fido2.ui.model;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import analytics.TrackHelper;

import app.credential.request.CredentialRequest;
import app.credential.request.Fido2IntentHandler;
import app.fido2.AbstractFido2Application;
import app.fido2.ActivityStack;
import app.fido2.Fido2Client;
import app.util.ByteUtils;
import app.util.FidoLogger;

import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import livedata.EventLiveData;

import java.util.Set;

import androidx.credentials.provider.IntentHandlerConverters;

public class Fido2ActivityViewModel extends ActivityViewModel {
    private static final String TAG = "Fido2ActivityViewModel";
    /**
     * Posted with the raw transport set when the client asks for the external-authenticator view.
     */
    public final EventLiveData externalViewEvent = new EventLiveData();

    /** The row the user picked in CredentialSelectFragment; BaseFragment hands it to the waiting list callback. */
    public final EventLiveData userSelectedEvent = new EventLiveData();
    public String callerPackage;
    public Intent requestIntent;
    /**
     * Null until the first callback. Each callback replaces the whole set rather than adding to
     * it, so every transport query reflects the most recent prompt.
     */
    public volatile Set<AuthenticatorTransport> transports;

    public boolean supportsTransport(AuthenticatorTransport transport) {
        // With no transport set yet, or an empty one, every transport is unsupported. For example,
        // with {USB, NFC}, NFC gives true and BLE gives false.
        if (transports == null || transports.isEmpty()) return false;
        return transports.contains(transport);
    }

    public final void reportStatus(Intent data) {
        Fido2Client fido2ApiClient = getClient();
        if (fido2ApiClient == null) {
            FidoLogger.error(TAG, "fido2ApiClient == null");
            return;
        }
        // A missing "status" extra reads as -1.
        int messageStatus = data.getIntExtra("status", -1);
        String messageErrorMsg = data.getStringExtra("message");
        // The expected status byte is converted through ByteUtils.fromBcd to the same integer form
        // the intent carries.
        boolean messageOk = ByteUtils.fromBcd(ClientStatus.OK.getStatus()) == messageStatus;
        // The error text is tracked only for a failed result. A success, or a failure without a
        // "message" extra, sends "".
        String msg = messageOk || messageErrorMsg == null ? "" : messageErrorMsg;
        TrackHelper.endCallOrQr(fido2ApiClient.getSession(),
                messageOk, messageStatus, msg, false);
    }

    public void setClientListener() {
        Fido2ApiClient fido2ApiClient = getClient();
        if (fido2ApiClient == null) {
            FidoLogger.error(TAG, "fido2ApiClient == null");
            return;
        }
        // Every creation and request callback stores transports before posting its event, so
        // observers that query availability when the event arrives already see the new set.
        fido2ApiClient.enableInternal(new Fido2ApiClient.InternalCallback() {
            @Override
            public void onSafetyKeyCreation(SafetyKeyCreationData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onSafetyKeyCreation: " + data.getTransports());
                Fido2ActivityViewModel.this.transports = data.getTransports();
                currentMessenger = messenger;
                safetyKeyMessenger = messenger;
                postValue(safetyKeyCreationEvent, data);
            }

            @Override
            public void onSafetyFinish(Operation op, boolean success) {
                FidoLogger.info(TAG, "onSafetyKeyFinish");
                safetyKeyOperation = op;
                safetyKeyFinished = success;
            }

            @Override
            public void onPasskeyCreation(PasskeyCreationData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onPasskeyCreation: " + data.getTransports());
                Fido2ActivityViewModel.this.transports = data.getTransports();
                currentMessenger = messenger;
                passkeyCreationMessenger = messenger;
                postValue(passkeyCreationEvent, data);
            }

            @Override
            public void onSafetyKeyRequest(SafetyKeyRequestData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onSafetyKeyRequest: " + data.getTransports());
                Fido2ActivityViewModel.this.transports = data.getTransports();
                currentMessenger = messenger;
                safetyKeyRequestMessenger = messenger;
                postValue(safetyKeyRequestEvent, data);
            }

            @Override
            public void onPasskeyRequest(PasskeyRequestData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onPasskeyRequest: " + data.getTransports());
                Fido2ActivityViewModel.this.transports = data.getTransports();
                currentMessenger = messenger;
                passkeyRequestMessenger = messenger;
                postValue(passkeyRequestEvent, data);
            }

            @Override
            public void onExternalView(Set transports) {
                FidoLogger.info(TAG, "onExternalView: " + transports);
                Fido2ActivityViewModel.this.transports = transports;
                postValue(externalViewEvent, transports);
            }

            @Override
            public void onPasskeyFinish(Operation op) {
                FidoLogger.info(TAG, "onPasskeyFinish");
                passkeyOperation = op;
            }

            @Override
            public void onBiometricsRecord(BiometricData biometricData,
                                           InternalMessenger messenger) {
                FidoLogger.info(TAG, "onBiometricsRecord");
                currentMessenger = messenger;
                biometricsRecordMessenger = messenger;
                postValue(biometricsRecordEvent, biometricData);
            }

            @Override
            public void onBiometricsMatch(BiometricData biometricData,
                                          InternalMessenger messenger) {
                FidoLogger.info(TAG, "onBiometricsMatch");
                currentMessenger = messenger;
                biometricsMatchMessenger = messenger;
                postValue(biometricsMatchEvent, biometricData);
            }
        });
    }

    public int getTransportVisibility() {
        // For example, {INTERNAL} gives GONE and {USB, NFC} gives VISIBLE. Before any callback,
        // transports is null and the result is GONE.
        return hasMultipleTransports() ? View.VISIBLE : View.GONE;
    }

    public EventLiveData getUserSelectedEvent() {
        return userSelectedEvent;
    }

    public EventLiveData getExternalViewEvent() {
        return externalViewEvent;
    }

    /**
     * Returns null both before initClient and when apiClient holds another Fido2Client type.
     */
    public Fido2ApiClient getClient() {
        if (apiClient == null) {
            FidoLogger.error(TAG, "mClient is null!");
            return null;
        }
        if (!(apiClient instanceof Fido2ApiClient)) {
            FidoLogger.error(TAG, "mClient is not a instance of Fido2ApiClient!");
            return null;
        }
        return (Fido2ApiClient) apiClient;
    }

    public String getCallerPackage() {
        return callerPackage;
    }

    public Intent getRequestIntent() {
        return requestIntent;
    }

    public boolean hasMultipleTransports() {
        return transports != null && transports.size() > 1;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        FidoLogger.info(TAG, "onCleared");
        // Any open prompt is answered with null before the client is released.
        clearMessenger();
        Fido2ApiClient client = getClient();
        if (client != null) {
            client.release();
        }
    }

    public void initClient(String callerPackage, Intent data) {
        FidoLogger.info(TAG, "initApiClient");
        if (data == null) {
            FidoLogger.error(TAG, "request intent is null");
            return;
        }
        // A second call is ignored while a client exists, so the first request and its intent stay
        // in place.
        if (apiClient != null) {
            FidoLogger.warn(TAG, "mClient exist");
            return;
        }
        requestIntent = data;
        CredentialRequest credentialRequest = Fido2IntentHandler.retrieveRequest(data, callerPackage);
        // The completion lambda casts the result to Intent, so any other result type throws here.
        apiClient = new Fido2ApiClient(credentialRequest, result -> handleCompleted((Intent) result));
    }

    public boolean isClientDone() {
        Fido2ApiClient fido2ApiClient = getClient();
        if (fido2ApiClient == null) {
            FidoLogger.error(TAG, "fido2ApiClient == null");
            return false;
        }
        // Returns the client's isAccountRequest flag directly, or false when there is no client.
        return fido2ApiClient.isAccountRequest();
    }

    public boolean isResultOk(Intent data) {
        Fido2Client fido2ApiClient = getClient();
        if (fido2ApiClient == null) {
            FidoLogger.error(TAG, "fido2ApiClient == null");
            return false;
        }
        // For PROVIDER requests, success means the intent carries neither a create-credential nor
        // a get-credential exception. For other sources, success means the "status" extra matches
        // the converted OK status, as in reportStatus.
        return RequestSource.PROVIDER == fido2ApiClient.getRequestSource()
                ? IntentHandlerConverters.getCreateCredentialException(data) == null && IntentHandlerConverters.getGetCredentialException(data) == null :
                ByteUtils.fromBcd(ClientStatus.OK.getStatus())
                        == data.getIntExtra("status", -1);
    }

    public final void handleCompleted(Intent data) {
        FidoLogger.info(TAG, "onCompleted, mFido2Response changed");
        postValue(completedEvent, data);
        clearMessenger();
        reportStatus(data);
    }

    public void finishWithResult(Activity activity, Intent data) {
        Fido2Client fido2ApiClient = getClient();
        if (fido2ApiClient == null) {
            FidoLogger.error(TAG, "fido2ApiClient == null");
            return;
        }
        Messenger messenger = fido2ApiClient.getRequest().getMessenger();
        // With no service messenger on the request, the result goes back to the calling activity.
        // The result code is always RESULT_OK, and the outcome travels inside the intent.
        if (messenger == null) {
            FidoLogger.info(TAG, "sendFido2Response to activity");
            activity.setResult(Activity.RESULT_OK, data);
        } else {
            FidoLogger.info(TAG, "sendFido2Response to service, Messenger=" + messenger);
            Message msg = Message.obtain();
            // Intent is Parcelable, which Message.obj needs when the messenger's handler lives in
            // another process.
            msg.obj = data;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged, and the activities are finished anyway.
                FidoLogger.error(TAG, "sendFido2Response service: " + e.getMessage());
            }
        }
        FidoLogger.info(TAG, "finish activity");
        // Every activity tracked by ActivityStack is finished, and finish is also called on the
        // passed activity.
        ActivityStack.getInstance().finishAll();
        activity.finish();
    }

    public void setCallerPackage(String callerPackage) {
        this.callerPackage = callerPackage;
    }

    public boolean isBleAvailable() {
        // Requires both a Bluetooth adapter on the device and BLE in the request's transport set.
        return BluetoothAdapter.getDefaultAdapter() != null
                && supportsTransport(AuthenticatorTransport.BLE);
    }

    public boolean isHybridAvailable() {
        // Either the HYBRID or the CABLE transport makes hybrid available.
        return supportsTransport(AuthenticatorTransport.HYBRID)
                || supportsTransport(AuthenticatorTransport.CABLE);
    }

    public boolean isInternalAvailable() {
        return supportsTransport(AuthenticatorTransport.INTERNAL);
    }

    public boolean isNfcAvailable() {
        // NfcAdapter.getDefaultAdapter returns null on devices without NFC, so NFC counts only
        // when hardware exists and the request allows it.
        return NfcAdapter.getDefaultAdapter(AbstractFido2Application.getAppContext()) != null
                && supportsTransport(AuthenticatorTransport.NFC);
    }

    public boolean isUsbAvailable() {
        return supportsTransport(AuthenticatorTransport.USB);
    }

    public boolean isOnlyTransport(AuthenticatorTransport transport) {
        // True only for a set of exactly one element equal to the argument. For example, USB with
        // {USB} gives true, but with {USB, NFC} gives false.
        return transports != null && transports.size() == 1 && transports.contains(transport);
    }

    /**
     * Answers the pending internal messenger with an empty result and drops it.
     */
    public void clearMessenger() {
        if (null != currentMessenger) {
            currentMessenger.sendResult(null);
            // Resetting the field makes a second call a no-op, so this method answers a messenger
            // at most once.
            currentMessenger = null;
        }
    }

    @Override
    public Fido2Client getApiClient() {
        return super.getApiClient();
    }
}
