/*
 * Holds a success flag, a byte result code and a returned Intent on a ThreadSafeViewModel
 * subclass.
 */
package app.state;

import android.content.Intent;

import app.passkey.viewmodel.ThreadSafeViewModel;

public class IntentByteState extends ThreadSafeViewModel {
    /**
     * Only the Intent is volatile, so its writes are seen across threads; the flag and the code
     * carry no such guarantee.
     */
    public volatile Intent data;
    public byte resultCode;
    public boolean success;

    public byte getResultCode()
    {
        return this.resultCode;
    }

    public IntentByteState()
    {
    }

    public Intent getData()
    {
        return this.data;
    }

    public boolean isSuccess()
    {
        return this.success;
    }

    public void setResultCode(byte resultCode)
    {
        this.resultCode = resultCode;
    }

    public void setData(Intent data)
    {
        this.data = data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
