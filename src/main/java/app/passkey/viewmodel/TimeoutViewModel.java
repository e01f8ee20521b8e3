/*
 * Shared base for the NFC, BLE and USB view models. It owns the events that ask the user for a
 * PIN, a retry, a cancel or a credential choice. It also holds the client listeners that the
 * subclasses' callbacks store before posting those events. A single delayed onTimeout task can be
 * started and stopped under the object lock, and when it fires it posts true on failureEvent.
 */
package app.passkey.viewmodel;

import fido.TaskExecutor;
import livedata.EventLiveData;
import fido.client.Fido2Processor;

public class TimeoutViewModel extends BaseViewModel {
    public final EventLiveData authEvent = new EventLiveData();
    public final EventLiveData failureEvent = new EventLiveData();
    public final EventLiveData pairingEvent = new EventLiveData();
    public final EventLiveData cancelEvent = new EventLiveData();
    public final EventLiveData listEvent = new EventLiveData();
    /**
     * Holds the posted Runnable itself, because removeFromMain needs that exact instance to
     * unqueue it.
     */
    public volatile Runnable timeoutTask;
    /**
     * These slots are volatile because a client callback writes them on one thread while the UI
     * reads them through the getters. Each new callback of the same kind overwrites the earlier
     * listener.
     */
    public volatile Fido2Processor.ResultCallback authResponse;
    public volatile Fido2Processor.ResultCallback secondaryAuthResponse;
    public volatile Fido2Processor.ResultCallback listAuthResponse;
    public volatile Runnable cancelAction;

    /**
     * Safe to call with nothing pending. It removes the task and clears the field, so a later
     * stopTimeout does nothing.
     */
    public synchronized void stopTimeout() {
        if (timeoutTask != null) {
            TaskExecutor.getInstance().removeFromMain(timeoutTask);
            timeoutTask = null;
        }
    }

    public synchronized void startTimeout(int timeout) {
        // Removes any earlier task first, so at most one timeout is queued. Calling startTimeout
        // again restarts the countdown.
        if (timeoutTask != null) {
            TaskExecutor.getInstance().removeFromMain(timeoutTask);
        }

        timeoutTask = this::onTimeout;
        // The unit of timeout is whatever TaskExecutor.postToMainDelayed uses.
        TaskExecutor.getInstance().postToMainDelayed(timeoutTask, timeout);
    }

    public final void onTimeout() {
        // A timeout posts true, while a verified PIN posts false, so observers can tell the two
        // apart.
        postValue(getFailureEvent(), true);
    }

    public Fido2Processor.ResultCallback getListAuthResponse() {
        return listAuthResponse;
    }

    public EventLiveData getListEvent() {
        return listEvent;
    }

    public Fido2Processor.ResultCallback getAuthResponse() {
        return authResponse;
    }

    public EventLiveData getAuthEvent() {
        return authEvent;
    }

    public EventLiveData getCancelEvent() {
        return cancelEvent;
    }

    public Runnable getCancelAction() {
        return cancelAction;
    }

    public Fido2Processor.ResultCallback getSecondaryAuthResponse() {
        return secondaryAuthResponse;
    }

    public EventLiveData getPairingEvent() {
        return pairingEvent;
    }

    public EventLiveData getFailureEvent() {
        return failureEvent;
    }
}
