/*
 * Declares the device-specific operations that the passkey service delegates to: a device support
 * check, a byte-message exchange, a notification to another app, and relying-party detection.
 * Subclasses receive a context when constructed.
 */
package com.garletra.fido2.passkey;

import android.content.Context;

import androidx.annotation.Keep;

import com.garletra.fido2.passkey.hand.DetectionRequest;
import com.garletra.fido2.passkey.hand.DetectionResponse;

@Keep
public abstract class AbstractPasskeyHand {

    protected Context mContext;

    public AbstractPasskeyHand(Context context) {
        this.mContext = context;
    }

    public abstract boolean isDeviceSupported(Context context);

    public abstract byte[] execCA(byte[] message) throws Exception;

    public abstract void passkeyNotify(String message);

    public abstract DetectionResponse detection(DetectionRequest request);

}
