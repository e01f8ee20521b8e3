/*
 * Records a request's outcome on a ThreadSafeViewModel subclass: a success flag, a byte result
 * code, the returned Intent and an int request code.
 */
package app.state;

import android.content.Intent;

import app.passkey.viewmodel.ThreadSafeViewModel;

public class IntentResultInfo extends ThreadSafeViewModel {
    public boolean success;
    public byte resultCode;

    public byte getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }

    public Intent data;
    /**
     * Has a setter but no getter, so other code must read this public field directly.
     */
    public int requestCode;

    public boolean isSuccess() {
        return success;
    }

    public void setResultCode(byte resultCode) {
        this.resultCode = resultCode;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
