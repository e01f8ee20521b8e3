/*
 * Holds the state shared by a credential flow's screens. Client callbacks post to one-shot event
 * streams that the UI observes. Messenger fields carry the user's answer back for each kind of
 * prompt, and other fields keep the operation and result of finished passkey and safety-key steps.
 * Most fields are volatile because callbacks may write them off the UI thread while the UI reads
 * them. Calls that need the API client go through apiClient, which subclasses set; while it is
 * null they log and return, or return false.
 */
package com.garletra.fido2.ui.model;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.fido2.Fido2Client;
import app.passkey.viewmodel.ThreadSafeViewModel;
import app.util.FidoLogger;

import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.param.client.ClientStatus;

import fido.PermissionManager;

import livedata.EventLiveData;

import java.util.List;

public class ActivityViewModel extends ThreadSafeViewModel {
    private static final String TAG = "ActivityViewModel";

    /**
     * Subclasses post the client's final result here from their handleCompleted.
     */
    public final EventLiveData completedEvent = new EventLiveData();

    public final EventLiveData passkeyCreationEvent = new EventLiveData();

    public final EventLiveData passkeyRequestEvent = new EventLiveData();

    public final EventLiveData safetyKeyCreationEvent = new EventLiveData();

    public final EventLiveData safetyKeyRequestEvent = new EventLiveData();

    public final EventLiveData biometricsRecordEvent = new EventLiveData();

    public final EventLiveData biometricsMatchEvent = new EventLiveData();

    public final EventLiveData hybridStatusEvent = new EventLiveData();

    public final EventLiveData closeLoadingEvent = new EventLiveData();

    public final EventLiveData prepareLoadingEvent = new EventLiveData();

    public final EventLiveData permissionRequestEvent = new EventLiveData();

    public final EventLiveData finishEvent = new EventLiveData();

    /**
     * Each kind-specific messenger field keeps the last messenger handed over for that prompt
     * kind. These fields are not cleared when the flow completes.
     */
    public volatile InternalMessenger biometricsMatchMessenger;

    public volatile InternalMessenger biometricsRecordMessenger;

    /**
     * Latest messenger from any prompt, still waiting for an answer. Subclass clearMessenger
     * answers it with null and resets it, so a later clearMessenger call does nothing.
     */
    public volatile InternalMessenger currentMessenger;

    public volatile boolean loading;

    public volatile InternalMessenger passkeyCreationMessenger;

    /**
     * Stays null until the client reports a finished passkey operation.
     */
    public volatile Operation passkeyOperation = null;

    public volatile InternalMessenger passkeyRequestMessenger;

    public volatile InternalMessenger safetyKeyMessenger;

    public volatile Operation safetyKeyOperation = null;

    public volatile InternalMessenger safetyKeyRequestMessenger;

    /**
     * Holds the success flag of the last safety-key finish callback; false until one arrives.
     */
    public volatile boolean safetyKeyFinished = false;

    public volatile boolean ready;

    /**
     * Not volatile, unlike the callback-written fields. Subclasses assign it in initClient, and
     * every delegating method checks it for null first.
     */
    public Fido2Client apiClient;

    public List externalViews;

    public EventLiveData getPermissionRequestEvent() {
        return permissionRequestEvent;
    }

    public EventLiveData getCloseLoadingEvent() {
        return closeLoadingEvent;
    }

    public EventLiveData getPrepareLoadingEvent() {
        return prepareLoadingEvent;
    }

    public EventLiveData getSafetyKeyCreationEvent() {
        return safetyKeyCreationEvent;
    }

    public InternalMessenger getSafetyKeyMessenger() {
        return safetyKeyMessenger;
    }

    public Operation getSafetyKeyOperation() {
        return safetyKeyOperation;
    }

    public EventLiveData getSafetyKeyRequestEvent() {
        return safetyKeyRequestEvent;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSafetyKeyFinished() {
        return safetyKeyFinished;
    }

    /**
     * Without a client the result is dropped, and only an error log records it.
     */
    public void notifyCompleted(Object resp) {
        if (apiClient == null) {
            FidoLogger.error(TAG, "notifyCompleted mFido2ApiClient==null");
            return;
        }
        apiClient.notifyCompleted(resp);
    }

    public void openAppSettings(Fragment fragment, int requestCode) {
        if (apiClient == null) {
            FidoLogger.error(TAG, "openAppSettingDetail mFido2ApiClient==null");
            return;
        }
        // The fragment and request code are passed to the client's result holder, which opens the
        // settings screen.
        apiClient.getResultHolder().openAppSettings(fragment, requestCode);
    }

    public void registerResultLauncher(ComponentActivity activity) {
        if (apiClient == null) {
            FidoLogger.error(TAG, "registerForActivityResult mFido2ApiClient==null");
            return;
        }
        // The observer releases the result holder when the activity is destroyed, so the launcher
        // registered below does not outlive that activity. apiClient is read again at destroy time
        // rather than captured now.
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onDestroy(owner);
                if (apiClient != null) {
                    apiClient.getResultHolder().release();
                }
            }
        });
        // Registration happens after the observer is added, so the launcher is registered only
        // when a release hook is already in place.
        apiClient.getResultHolder().registerLauncher(activity);
    }

    public void requestPermissions(String[] permissions, PermissionManager.PermissionCallback callback) {
        if (apiClient == null) {
            FidoLogger.error(TAG, "updatePermissionManager mFido2ApiClient==null");
            return;
        }
        apiClient.getResultHolder().requestPermissions(permissions, callback);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setExternalViews(List externalViews) {
        this.externalViews = externalViews;
    }

    public void release() {
        if (apiClient != null) {
            apiClient.start();
        }
    }

    /**
     * Unlike the other delegating methods, this one drops the status without logging when there is
     * no client.
     */
    public void sendStatus(ClientStatus status) {
        if (apiClient != null) {
            apiClient.onStatus(status);
        }
    }

    public boolean hasPermissions(Context context, String[] permissions) {
        if (apiClient == null) {
            FidoLogger.error(TAG, "checkPermission mFido2ApiClient==null");
            // A missing client is reported as missing permissions, so callers take their
            // request-permission path.
            return false;
        }
        return apiClient.getResultHolder().hasPermissions(context, permissions);
    }

    public EventLiveData getBiometricsMatchEvent() {
        return biometricsMatchEvent;
    }

    public InternalMessenger getBiometricsMatchMessenger() {
        return biometricsMatchMessenger;
    }

    public EventLiveData getBiometricsRecordEvent() {
        return biometricsRecordEvent;
    }

    public InternalMessenger getBiometricsRecordMessenger() {
        return biometricsRecordMessenger;
    }

    public Fido2Client getApiClient() {
        return apiClient;
    }

    public EventLiveData getFinishEvent() {
        return finishEvent;
    }

    public List getExternalViews() {
        return externalViews;
    }

    public EventLiveData getCompletedEvent() {
        return completedEvent;
    }

    public EventLiveData getPasskeyCreationEvent() {
        return passkeyCreationEvent;
    }

    public InternalMessenger getPasskeyCreationMessenger() {
        return passkeyCreationMessenger;
    }

    public Operation getPasskeyOperation() {
        return passkeyOperation;
    }

    public EventLiveData getPasskeyRequestEvent() {
        return passkeyRequestEvent;
    }

    public InternalMessenger getPasskeyRequestMessenger() {
        return passkeyRequestMessenger;
    }

    public EventLiveData getHybridStatusEvent() {
        return hybridStatusEvent;
    }
}
