/*
 * Transport contract: init with a context and an IConnect listener for keepalive and error
 * reports, exec returning the reply bytes, and stop.
 */
package com.garletra.fido2.client.logical.transport;

import android.content.Context;

import com.garletra.fido2.client.logical.AkException;

public interface ITransport {

    void init(Context context, IConnect connect) throws AkException;

    byte[] exec(String origin, byte[] data) throws AkException;

    void stop() throws AkException;

    interface IConnect {
        void onKeeplive(String msg);

        void onError(int status, String msg);
    }
}
