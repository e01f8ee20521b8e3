/*
 * Defines the contract for a hybrid-transport endpoint: subclasses open a connection either from
 * stored path and network identifiers or from QR-derived values, report events to one Listener,
 * send binary frames and render QR bitmaps. The base class holds the Android Context, the passkey
 * handler injected through setPasskeyHand and the accepted flag, and leaves all three for
 * subclasses to read.
 */
package com.garletra.fido2.client.hybrid;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Keep;

import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.passkey.AbstractPasskeyHand;

@Keep
public abstract class AbstractHybridHand {

    /**
     * Callbacks a subclass raises for connection state changes and for each received binary frame.
     */
    public interface Listener {
        void onConnected();
        void onConnectError(String reason);
        void onDisconnected();
        void onBinaryMessage(byte[] data);
        void onError(String msg);
    }

    protected Context mContext;
    protected AbstractPasskeyHand mPasskeyHand;
    protected boolean mIsKsAccepted;

    public AbstractHybridHand(Context context) {
        mContext = context;
    }

    public abstract boolean isFido2KeyExist();

    public abstract boolean connectFromAk(String wsPath, String netId, String ccid, boolean disableSSLCheck);
    public abstract boolean connectFromQr(String cableDomain, String wsPath, String netId, String ccid);

    public abstract void setOnCableListener(Listener listener);

    public abstract void sendBinary(byte[] data);

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract Bitmap generateQrBitmap(String content);

    public void setKsAccepted(boolean ksAccepted) {
        mIsKsAccepted = ksAccepted;
    }

    // Tunnel server domain bytes
    public abstract byte[] getCableServerDomain();

    public final void setPasskeyHand(AbstractPasskeyHand passkeyHand) {
        mPasskeyHand = passkeyHand;
    }

    public abstract TeeVersion getTeeVersion();
}
