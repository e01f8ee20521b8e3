/*
 * Drives the QR-code authenticator side of a hybrid flow. initClient builds a
 * Fido2QRAuthenticatorClient from the incoming intent, using the calling package as origin.
 * setClientListener then passes it a callback that stores each prompt's messenger and posts
 * prompt, loading, permission and error events for the UI. On completion, handleCompleted posts
 * the result byte, answers any pending messenger with null and records the outcome in analytics.
 * initClient must run before the other calls, because they reach the client through getClient,
 * which yields null until then.
 */
package com.garletra.fido2.ui.model;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import analytics.TrackHelper;

import app.credential.request.CredentialRequest;
import app.fido2.Fido2Client;
import app.util.ByteUtils;
import app.util.FidoLogger;

import com.garletra.fido2.client.Fido2QRAuthenticatorClient;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.garletra.fido2.param.client.ClientStatus;

import livedata.EventLiveData;

import java.util.Arrays;

import ctap.HybridCallback;

public class AuthenticatorActivityViewModel extends ActivityViewModel {
    private static final String TAG = "AuthenticatorActivityViewModel";
    public final EventLiveData hybridErrorEvent = new EventLiveData();
    public final EventLiveData blePermissionRequestEvent = new EventLiveData();
    /**
     * These two loading events are distinct from the base prepareLoadingEvent and
     * closeLoadingEvent. The hybrid callback posts only to these, so observers of the base events
     * never see them.
     */
    public final EventLiveData prepareLoadingEvent2 = new EventLiveData();
    public final EventLiveData closeLoadingEvent2 = new EventLiveData();
    /**
     * Set only through setCallerPackage. initClient takes the origin from the activity instead.
     */
    public String callerPackage;
    public Intent requestIntent;

    /**
     * Null data is ignored after logging. Otherwise the byte is compared with ClientStatus.OK and
     * converted through ByteUtils.fromBcd to the numeric code that is tracked, always with an
     * empty message. The last argument is true here, where Fido2ActivityViewModel passes false.
     */
    public final void reportStatus(Byte data) {
        Fido2Client fido2Client = getClient();
        if (fido2Client == null) {
            FidoLogger.error(TAG, "fido2Client == null");
            return;
        }
        if (data == null) {
            FidoLogger.error(TAG, "response data == null");
            return;
        }
        boolean responseOk = ClientStatus.OK.getStatus() == data;
        TrackHelper.endCallOrQr(fido2Client.getSession(),
                responseOk, ByteUtils.fromBcd(data), "", true);
    }

    public void setClientListener() {
        Fido2QRAuthenticatorClient fido2QRAuthenticatorClient = getClient();
        if (fido2QRAuthenticatorClient == null) {
            FidoLogger.error(TAG, "fido2QRAuthenticatorClient == null");
            return;
        }
        // Each prompt callback records its messenger both as currentMessenger and in its
        // kind-specific field before posting. This lets the UI answer through the kind-specific
        // getter and lets clearMessenger release whichever prompt is still open.
        fido2QRAuthenticatorClient.execute(new HybridCallback() {
            @Override
            public void onBlePermissionDenied(String[] permissions) {
                FidoLogger.info(TAG, "onBlePermissionDenied: " + Arrays.toString(permissions));
                // The denied permission names are posted so the UI can ask for them again; a grant
                // is only logged.
                postValue(blePermissionRequestEvent, permissions);
            }

            @Override
            public void onBlePermissionGranted(String[] permissions) {
                FidoLogger.info(TAG, "onBlePermissionGranted");
            }

            @Override
            public void onCloseLoading() {
                FidoLogger.info(TAG, "onCloseLoading");
                postValue(closeLoadingEvent2, true);
            }

            @Override
            public void onSafetyKeyCreation(SafetyKeyCreationData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onSafetyKeyCreation");
                currentMessenger = messenger;
                safetyKeyMessenger = messenger;
                postValue(safetyKeyCreationEvent, data);
            }

            @Override
            public void onPrepareLoading(QrContents.Operation operation) {
                FidoLogger.info(TAG, "onPrepareLoading");
                postValue(prepareLoadingEvent2, operation);
            }

            @Override
            public void onSafetyFinish(Operation op, boolean success) {
                FidoLogger.info(TAG, "onSafetyKeyFinish");
                safetyKeyOperation = op;
                safetyKeyFinished = success;
            }

            @Override
            public void onPasskeyCreation(PasskeyCreationData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onPasskeyCreation");
                currentMessenger = messenger;
                passkeyCreationMessenger = messenger;
                postValue(passkeyCreationEvent, data);
            }

            @Override
            public void onSafetyKeyRequest(SafetyKeyRequestData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onSafetyKeyRequest");
                currentMessenger = messenger;
                safetyKeyRequestMessenger = messenger;
                postValue(safetyKeyRequestEvent, data);
            }

            @Override
            public void onHybridError(Fido2QRAuthenticatorClient.Status status) {
                FidoLogger.info(TAG, "onHybridError: " + status.name());
                AuthenticatorActivityViewModel.this.postValue(hybridErrorEvent, status);
            }

            @Override
            public void onPasskeyRequest(PasskeyRequestData data, InternalMessenger messenger) {
                // Unlike the other prompt callbacks, this one does not log.
                currentMessenger = messenger;
                passkeyRequestMessenger = messenger;
                postValue(passkeyRequestEvent, data);
            }

            @Override
            public void onPasskeyFinish(Operation op) {
                FidoLogger.info(TAG, "onPasskeyFinish");
                passkeyOperation = op;
            }

            @Override
            public void onBiometricsRecord(BiometricData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onBiometricsRecord");
                currentMessenger = messenger;
                biometricsRecordMessenger = messenger;
                postValue(biometricsRecordEvent, data);
            }

            @Override
            public void onBiometricsMatch(BiometricData data, InternalMessenger messenger) {
                FidoLogger.info(TAG, "onBiometricsMatch");
                currentMessenger = messenger;
                biometricsMatchMessenger = messenger;
                postValue(biometricsMatchEvent, data);
            }
        });
    }

    public EventLiveData getCloseLoadingEvent2() {
        return closeLoadingEvent2;
    }

    public String getCallerPackage() {
        return callerPackage;
    }

    /**
     * Returns null both before initClient and when apiClient holds another Fido2Client type; the
     * log tells the two cases apart.
     */
    public Fido2QRAuthenticatorClient getClient() {
        if (apiClient == null) {
            FidoLogger.error(TAG, "mClient is null!");
            return null;
        }
        if (!(apiClient instanceof Fido2QRAuthenticatorClient)) {
            FidoLogger.error(TAG, "mClient is not a instance of Fido2QRAuthenticatorClient!");
            return null;
        }
        return (Fido2QRAuthenticatorClient) apiClient;
    }

    public EventLiveData getHybridErrorEvent() {
        return hybridErrorEvent;
    }

    public EventLiveData getPrepareLoadingEvent2() {
        return prepareLoadingEvent2;
    }

    public EventLiveData getBlePermissionRequestEvent() {
        return blePermissionRequestEvent;
    }

    public Intent getRequestIntent() {
        return requestIntent;
    }

    /**
     * Only releases the client. A prompt still pending at this point is answered only through
     * handleCompleted, which calls clearMessenger.
     */
    @Override
    public void onCleared() {
        super.onCleared();
        FidoLogger.info(TAG, "onCleared");
        Fido2QRAuthenticatorClient client = getClient();
        if (client != null) {
            client.release();
        }
    }

    public void initClient(ComponentActivity activity, Intent intent) {
        FidoLogger.info(TAG, "initApiClient");
        // A null intent leaves apiClient and requestIntent unchanged, so getClient keeps returning
        // null.
        if (intent == null) {
            FidoLogger.warn(TAG, "request intent is null");
            return;
        }
        requestIntent = intent;
        CredentialRequest credentialRequest = new CredentialRequest(intent);
        // Activity.getCallingPackage is null unless the activity was started for a result, so the
        // origin may be null.
        credentialRequest.setOrigin(activity.getCallingPackage());
        // Nothing guards against an existing client, so a second call replaces it without
        // releasing the old one. The completion lambda casts the result to Byte, so any other
        // result type throws here.
        apiClient = new Fido2QRAuthenticatorClient(credentialRequest,
                result -> handleCompleted((Byte) result));
    }

    /**
     * The result is posted before the messenger is answered and the outcome tracked. A null
     * response is still posted and cleared, and only reportStatus skips it.
     */
    public final void handleCompleted(Byte response) {
        FidoLogger.info(TAG, "onCompleted, mFido2Response changed");
        postValue(completedEvent, response);
        clearMessenger();
        reportStatus(response);
    }

    public void setCallerPackage(String callerPackage) {
        this.callerPackage = callerPackage;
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
