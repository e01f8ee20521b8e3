package app.passkey.viewmodel;

import android.content.Intent;

/**
 * Result state for one screen. code is 0, both flags are false and resultIntent is null until set.
 * Values are stored as given, with no threading.
 */
public class IntentViewModel extends ThreadSafeViewModel {
    public Intent resultIntent;
    public byte code;
    public boolean finished;
    public boolean success;

    public byte getCode() {
        return code;
    }

    public Intent getResultIntent() {
        return resultIntent;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setResultIntent(Intent resultIntent) {
        this.resultIntent = resultIntent;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
