package com.garletra.fido2.client.logical.transport;

import android.content.Context;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AuthenticatorTransport;

/**
 * One way to reach an authenticator (this device, NFC, a hybrid tunnel). The processors send CTAP
 * commands through exec; Fido2Processor hands back the getInfo result it read, for the
 * authenticators to use.
 */
public abstract class Transport {
    private GetInfoObject authenticatorInfo;

    public void init(Context context) throws AkException {
    }

    public abstract byte[] exec(byte commandByte, Request request) throws AkException, CborException;

    public abstract String getTAG();

    public abstract AuthenticatorTransport[] getTransports();

    public abstract Attachment getAuthenticatorAttachment();

    public void setAuthenticatorInfo(GetInfoObject authenticatorInfo) {
        this.authenticatorInfo = authenticatorInfo;
    }

    public GetInfoObject getAuthenticatorInfo() {
        return authenticatorInfo;
    }
}
