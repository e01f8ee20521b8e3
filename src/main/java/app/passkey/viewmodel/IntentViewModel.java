/*
 * Holds an Intent, a byte code and two flags for one screen, with accessors. Nothing else reads or
 * changes them.
 */
package app.passkey.viewmodel;

import android.content.Intent;

public class IntentViewModel extends ThreadSafeViewModel {
    public Intent resultIntent;
    /**
     * A byte, so any value from -128 to 127 can be stored. Nothing here checks it.
     */
    public byte code;
    public boolean fastPay;
    public boolean fromQrActivity;

    public byte getCode() {
        return code;
    }

    public Intent getResultIntent() {
        return resultIntent;
    }

    public boolean isFastPay() {
        return fastPay;
    }

    public boolean isFromQrActivity() {
        return fromQrActivity;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public void setFastPay(boolean fastPay) {
        this.fastPay = fastPay;
    }

    public void setResultIntent(Intent resultIntent) {
        this.resultIntent = resultIntent;
    }

    public void setFromQrActivity(boolean fromQrActivity) {
        this.fromQrActivity = fromQrActivity;
    }
}
