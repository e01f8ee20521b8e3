/*
 * Base for transports that run authenticator commands on the device itself, adding local
 * capability checks, an authenticator handle and an attached screen to the generic Transport.
 * Callers hand over a request through initRequest or initRequestHybrid before subclasses act on
 * it. They may also attach a view that subclasses read through getView.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;

import androidx.annotation.Keep;

import analytics.TrackHelper;

import app.fido.auth.BaseAuthenticator;

import app.util.FidoLogger;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AuthenticatorTransport;

@androidx.annotation.Keep
public abstract class AbstractLocalTransport extends Transport  {
    private static final String TAG = "AbstractLocalTransport";

    public final Context mContext;
    /**
     * Holds a RequestOptions or a Request, depending on which init method ran last, so readers
     * must check the type before casting.
     */
    protected Object mRequestOptions;
    protected TrackHelper eventListener;

    public AbstractLocalTransport(final Context context) {
        // Keeps the application context instead of the one passed in, so the transport does not
        // hold a shorter-lived context alive; a null context throws here.
        this.mContext = context.getApplicationContext();
    }

    @Override
    public abstract byte[] exec(final byte commandByte, final Request message) throws AkException, CborException;

    @Override
    public abstract AuthenticatorTransport[] getTransports();

    @Override
    public abstract Attachment getAuthenticatorAttachment();

    @Override
    public abstract String getTAG();

    public abstract boolean support();

    public abstract boolean hasLocalAuth();

    public abstract boolean forceLocal();

    public abstract byte[] getNotSupportAk();

    public void initRequest(final RequestOptions options, final int fidoSdkVersion,final TrackHelper eventListener) {
        FidoLogger.info(TAG,"initRequest " + options);
        mRequestOptions = options;
        this.fidoSdkVersion = fidoSdkVersion;
        this.eventListener = eventListener;
    }

    /**
     * Unlike initRequest, this leaves fidoSdkVersion untouched, so it keeps any earlier value, or
     * 0 if none was set.
     */
    public void initRequestHybrid(final Request options,final TrackHelper eventListener) {
        FidoLogger.info(TAG,"initRequestHybrid");
        mRequestOptions = options;
        this.eventListener = eventListener;
    }

    private int fidoSdkVersion;

    public int getFidoSdkVersion() {
        return this.fidoSdkVersion;
    }

    public abstract void stop();

    /** The screen side (a TransportView) that the matchers drive; none while detached. */
    private Object view;

    public void attachView(Object view) {
        this.view = view;
    }

    public Object getView() {
        return view;
    }

    /**
     * True until attachView gets a non-null view, and true again after attachView(null).
     */
    public boolean isDetachedView() {
        return view == null;
    }

    public abstract BaseAuthenticator getAuthenticator();

    public abstract boolean isValidateFacet();

    public abstract void setKsAccepted(final boolean isAccepted);
}
