/*
 * Defines the user-verification step TeeTransport runs before forwarding a registration or
 * authentication exchange: isSupport gates the transport, register and authenticate return a
 * RESULT that the transport turns into success or an AkException, and cancel aborts a pending
 * check.
 */
package com.garletra.fido2.ak.qsee.matcher;

import android.content.Context;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;

public interface IMatcher {
    boolean isSupport(Context context);

    RESULT register(
            Context context,
            PublicKeyCredentialCreationOptions creationOptions,
            byte[] exchange
    ) throws AkException;

    RESULT authenticate(
            Context context,
            PublicKeyCredentialRequestOptions requestOptions,
            byte[] exchange
    ) throws AkException;

    void cancel();

    enum RESULT {
        SUCCESS,
        CANCEL,
        MISMATCH,
        TOOMANYATTEMPTS,
        TIMEOUT,
        ERRORAUTH,
    }
}
