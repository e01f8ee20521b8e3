/*
 * Keeps a single cancellable timeout for a biometric step, plus the messenger and matcher type
 * that the step uses. startTimeout and cancelTimeout both run under the object lock. Each call to
 * startTimeout replaces the pending task, so at most one timeout is queued on the main thread.
 * When the timeout fires, the TIMEOUT result goes to timeoutEvent.
 */
package app.passkey.viewmodel;

import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.MatcherType;

import fido.TaskExecutor;
import livedata.EventLiveData;

public class BiometricViewModel extends ThreadSafeViewModel {
    /**
     * Set to true by startTimeout and to false only by cancelTimeout. A timeout that fires leaves
     * it true.
     */
    public volatile boolean running;
    /**
     * removeFromMain is given this stored reference, so the field must hold the exact Runnable
     * that was posted. A fresh this::onTimeout would not match it.
     */
    public volatile Runnable timeoutTask;
    public final EventLiveData timeoutEvent = new EventLiveData();
    public InternalMessenger messenger;
    public MatcherType matcherType;

    public synchronized void cancelTimeout() {
        running = false;
        if (timeoutTask != null) {
            TaskExecutor.getInstance().removeFromMain(timeoutTask);
            timeoutTask = null;
        }
    }

    public synchronized void startTimeout(int timeout) {
        // Removes the earlier task first. Without this, two quick starts would both fire
        // onTimeout.
        if (timeoutTask != null) {
            TaskExecutor.getInstance().removeFromMain(timeoutTask);
        }

        running = true;
        timeoutTask = this::onTimeout;
        // The unit of timeout is whatever TaskExecutor.postToMainDelayed uses.
        TaskExecutor.getInstance().postToMainDelayed(timeoutTask, timeout);
    }

    public final void onTimeout() {
        postValue(getTimeoutEvent(), BiometricResult.RESULT.TIMEOUT);
    }

    public EventLiveData getTimeoutEvent() {
        return timeoutEvent;
    }

    public MatcherType getMatcherType() {
        return matcherType;
    }

    public InternalMessenger getMessenger() {
        return messenger;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public void setMatcherType(MatcherType matcherType) {
        this.matcherType = matcherType;
    }

    public void setMessenger(InternalMessenger messenger) {
        this.messenger = messenger;
    }
}
