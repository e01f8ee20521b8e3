/*
 * Acts as the authenticator side of a QR-started hybrid flow. The constructor decodes the QR URI
 * from the incoming intent and reads a boolean extra, and execute builds a QrAuthenticatorExecutor
 * from both plus the base client's transports. The pending request held by that executor supplies
 * the relying party id and the passkey, QR and creation flags, all of which read as absent until
 * execute has created it. Cancel paths complete with the byte 0x7F instead of an error response,
 * and release shuts the executor down.
 */
package com.garletra.fido2.client;

import androidx.annotation.Keep;

import app.fido2.CompletedListener;
import app.fido2.Fido2Client;

import app.fido.QrAuthenticatorExecutor;

import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.client.ClientStatus;

import ctap.HybridCallback;

import app.qrcode.QrDataDecoder;

import app.credential.request.CredentialRequest;

import app.util.FidoLogger;

public final class Fido2QRAuthenticatorClient extends Fido2Client {

    private static final String TAG = "Fido2QRAuthenticatorClient";
    /**
     * Read once from the intent's boolean extra, false when the extra is absent, and handed to the
     * executor.
     */
    public final boolean ksAccepted;
    public QrDataDecoder qrCodeParser;
    public QrAuthenticatorExecutor qrExecutor;

    public Fido2QRAuthenticatorClient(CredentialRequest request, CompletedListener listener) {
        super(request, listener);
        QrDataDecoder dataDecoder = new QrDataDecoder();
        ksAccepted = request.getIntent().getBooleanExtra("oplus_accept_ks", false);
        FidoLogger.info(TAG, "mIsKsAccepted: " + ksAccepted);
        // Only a decoder that accepted the intent data is kept, so a bad or missing URI leaves
        // qrCodeParser null and isQrSupported false.
        if(dataDecoder.decodeQrUri(request.getIntent().getData())){
            qrCodeParser = dataDecoder;
        }
    }

    @Override
    public void onStatus(ClientStatus status){
        FidoLogger.info(TAG, "cancel: " + status.name());
        notifyCompleted((byte) 0x7F);
    }

    @Override
    public void start() {
        FidoLogger.info(TAG, "cancel");
        notifyCompleted((byte) 0x7F);
    }

    @Override
    public void release() {
        super.release();
        FidoLogger.info(TAG, "release");
        disableQrAuthenticator();
    }

    @Override
    public String getClientType(){
        String rpId = null;
        Request pendingRequest = getPendingRequest();
        if (pendingRequest instanceof AuthenticatorMakeCredentialRequest){
            rpId =((AuthenticatorMakeCredentialRequest) pendingRequest).rp.id;
        }else if(pendingRequest instanceof AuthenticatorGetAssertionRequest){
            rpId = ((AuthenticatorGetAssertionRequest) pendingRequest).rpId;
        }
        return rpId;
    }

    @Override
    public boolean isPasskeyAvailable() {
        return getPendingRequest() instanceof AuthenticatorGetAssertionRequest &&
                (((AuthenticatorGetAssertionRequest) getPendingRequest()).allowList == null || ((AuthenticatorGetAssertionRequest) getPendingRequest()).allowList.isEmpty());
    }

    @Override
    public boolean isQrAvailable() {
        return getPendingRequest() instanceof AuthenticatorGetAssertionRequest;
    }

    @Override
    public boolean isRequestSupported() {
        return getPendingRequest() instanceof AuthenticatorMakeCredentialRequest;
    }

    @Keep
    public enum Status {

        NOT_SUPPORTED,

        ERROR_QR_CODE,

        ERROR_BLE_OFF,

        ERROR_BLE_ADVERTISE,

        ERROR_CABLE_CONNECT,

        CLIENT_SHUTDOWN
    }

    /**
     * Null until execute has created the executor.
     */
    public Request getPendingRequest(){
        return qrExecutor != null ? qrExecutor.getPendingRequest() : null;
    }

    public synchronized void disableQrAuthenticator(){
        FidoLogger.info(TAG, "disableQrAuthenticator");
        if (qrExecutor == null || qrExecutor.isEnd()) {
            return;
        }
        qrExecutor.release();
    }

    public boolean isQrSupported(){
        return qrCodeParser != null;
    }

    /**
     * Reuses a live executor, replacing only its listener; startExecution runs only while the
     * executor reports the initialized state.
     */
    public void execute(HybridCallback callback){
        FidoLogger.info(TAG, "execute");
        if (!checkCanNotify()) {
            return;
        }
        if(qrExecutor == null || qrExecutor.isEnd()){
            qrExecutor = new QrAuthenticatorExecutor(this, localTransport, hybridHand, passkeyHand, qrCodeParser, ksAccepted);
        }
        FidoLogger.info(TAG, "executor state=" + qrExecutor.getState());
        qrExecutor.setListener(callback);
        if (qrExecutor.isInitialized()) {
            qrExecutor.startExecution();
        }
    }

}
