/*
 * Carries a request's outcome on a ThreadSafeViewModel subclass: a success flag, a byte result
 * code and the returned Intent, each set separately with no check that they agree.
 */
package app.state;

import android.content.Intent;

import app.passkey.viewmodel.ThreadSafeViewModel;

public class ByteIntentResult extends ThreadSafeViewModel {
    public boolean success;
    public Intent data;
    public byte resultCode;

    public byte getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }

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
}
