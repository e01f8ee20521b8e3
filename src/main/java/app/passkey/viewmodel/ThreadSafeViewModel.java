/*
 * Base for the screen view models. It holds a hidden flag and routes every event post through
 * dispatchValue, which picks the thread-appropriate LiveData call.
 */
package app.passkey.viewmodel;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import livedata.EventLiveData;

public class ThreadSafeViewModel extends ViewModel {
    /**
     * A plain flag set by the UI. Nothing in the base class reads it.
     */
    public boolean hidden;

    public void postValue(EventLiveData e, Object value) {
        // EventLiveData is passed where MutableLiveData is expected, so it must be a
        // MutableLiveData subtype.
        dispatchValue(e, value);
    }

    // Sets the value directly on the main thread, posts it from any other thread.
    public void dispatchValue(MutableLiveData liveData, Object value) {
        if (Looper.getMainLooper().isCurrentThread()) {
            liveData.setValue(value);
        } else {
            // LiveData.postValue keeps only the latest value until the main thread runs. Two posts
            // in quick succession may deliver just the second.
            liveData.postValue(value);
        }
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
