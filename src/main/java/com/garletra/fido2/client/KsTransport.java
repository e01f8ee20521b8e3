/*
 * Transport that hands each raw request to a daemon proxy and returns its reply unchanged.
 */
package com.garletra.fido2.client;

import android.content.Context;

import androidx.annotation.Keep;

import app.fido.daemon.FidoCaProxy;

import com.garletra.fido2.transport.AbstractReeTransport;

@Keep
public class KsTransport extends AbstractReeTransport  {
	/* Debug variables */
	private static final String TAG = "KsTransport";
	private FidoCaProxy mFidoDaemonManager = null;

	public KsTransport(Context context) {
		super(context);
		// The proxy is fetched once per instance through getInstance and reused by every sendData
		// call.
		mFidoDaemonManager = FidoCaProxy.getInstance(context);
	}

	@Override
    public byte[] sendData(final byte[] request) {
        return mFidoDaemonManager.sendCommand(request);
    }
}
