/*
 * Bound service through which callers create account passkeys over the IFIDOAccount binder
 * interface. process resolves the calling package from the binder UID, parses the intent into a
 * CredentialRequest, and runs a chain of checks: primary user, account creation options,
 * fingerprint hardware, device passkey support, and an AccountAuthenticator on the TeeTransport.
 * It then consults the application reset status and hands the options to Fido2Processor. Once
 * inside the try block, success or any Exception goes back to the caller's listener as an intent
 * and is recorded by the tracker. handler and trackHelper are service fields shared by all binds.
 */
package com.garletra.fido2.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.TeeTransport;
import com.garletra.fido2.param.client.AccountCredentialCreationOptions;
import com.garletra.fido2.param.client.AuthenticatorAttestationResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.passkey.PasskeyHand;

import app.credential.request.CredentialRequest;
import app.credential.request.Fido2IntentHandler;

import analytics.TrackHelper;

import fido.FidoUtil;

import app.account.AccountAuthenticator;
import app.account.AccountUtils;

import app.fido2.AbstractFido2Application;

import app.util.Fido2Utils;
import app.util.FidoLogger;

import fido.client.Fido2Processor;

import org.braderix.aidl.IFIDOAccount;
import org.braderix.aidl.IFIDOResponseListener;

/**
 * Bound service that handles account passkey creation requests from the SDK.
 */
public class Fido2AccountService extends Service {

    /**
     * Created in onCreate and cleared in onDestroy; each process call replaces its listener.
     */
    public ResponseHandler handler = null;
    /**
     * Holds the tracker of the most recent request; the public handleSuccess and handleFailure
     * overloads report through it.
     */
    public TrackHelper trackHelper;

    /**
     * Forwards the Intent carried in Message.obj to the stored listener; msg.obj must be an Intent
     * or the cast throws. A RemoteException from the caller is logged, and with no listener the
     * message is only logged.
     */
    public static class ResponseHandler extends Handler {

        public IFIDOResponseListener listener;

        public void setListener(IFIDOResponseListener resultListener) {
            FidoLogger.debug("Fido2AccountService", "setListener listener:" + resultListener);
            this.listener = resultListener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FidoLogger.debug("Fido2AccountService", "handleMessage");
            Intent intent = (Intent) msg.obj;
            if (listener != null) {
                try {
                    listener.onResult(intent);
                } catch (RemoteException e) {
                    FidoLogger.error("Fido2AccountService", "mListener.onResult: " + e);
                }
            } else {
                FidoLogger.debug("Fido2AccountService", "listener is null");
            }
        }
    }

    /**
     * Uses the trackHelper field, so it reports to whichever request last set it.
     */
    public void handleSuccess(Intent intent, IFIDOResponseListener resultListener) throws RemoteException{
        handleSuccess(intent, resultListener, trackHelper);
    }

    /**
     * Delivers the intent first, then ends tracking with success, status 0 and an empty message;
     * if onResult throws, tracking is not ended and the RemoteException propagates.
     */
    private void handleSuccess(Intent intent, IFIDOResponseListener resultListener, TrackHelper tracker) throws RemoteException{
        FidoLogger.info("Fido2AccountService", "onResponseSuccess");
        resultListener.onResult(intent);
        TrackHelper.endCallOrQr(tracker, true, 0,"",false);
    }

    public final void handleFailure(Intent intent, IFIDOResponseListener resultListener)throws RemoteException{
        handleFailure(intent, resultListener, trackHelper);
    }

    /**
     * Reads status and message from the error intent after delivering it; a missing status gives 0
     * and a missing message gives null.
     */
    private void handleFailure(Intent intent, IFIDOResponseListener resultListener, TrackHelper tracker)throws RemoteException{

        FidoLogger.error("Fido2AccountService", "failedFromException");

        resultListener.onResult(intent);
        int status = intent.getIntExtra("status", 0);
        String message = intent.getStringExtra("message");

        TrackHelper.endCallOrQr(tracker, false, status,message,false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder interface is created for every bind
        return new IFIDOAccount.Stub() {
            // Delegates to the stub, which unmarshals incoming calls into process.
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

                return super.onTransact(code, data, reply, flags);
            }

            @Override
            public void process(Intent request, IFIDOResponseListener resultListener) throws RemoteException {

                FidoLogger.info("Fido2AccountService", "recv request from sdk");
                // With no listener there is nowhere to report, so a null request or listener
                // returns without a response.
                if (request == null || resultListener == null) {
                    FidoLogger.error("Fido2AccountService", "process error by request or listener is null");
                    return;
                }
                Context context = getApplicationContext();

                // getCallingUid reflects the remote caller only while this binder call runs; the
                // package derived from it identifies the caller, not anything inside the intent.
                int uid = Binder.getCallingUid();
                String packageName = FidoUtil.getPackageNameForUid(context, uid);

                FidoLogger.info("Fido2AccountService", "Processing service request callerPackageName: " + packageName);

                // Parsing happens before the try, so a failure here propagates to the binder
                // caller instead of reaching the listener.
                CredentialRequest fidoRequest = Fido2IntentHandler.retrieveRequestFromPublic(request, packageName);
                RequestOptions options = fidoRequest.getOptions();

                handler.setListener(resultListener);

                TrackHelper tracker = new TrackHelper(context);
                trackHelper = tracker;
                try {

                    // Only user id 0 passes; any other user, such as a guest, fails with
                    // NOT_SUPPORTED_ERR.
                    if (FidoUtil.getCurrentUserId() != 0) {
                        throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "Guest not supported");
                    }
                    if (!(options instanceof AccountCredentialCreationOptions)) {
                        throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "No AccountCredentialCreationOptions");
                    }
                    // The rp id and user name are read now so they can be cached if creation
                    // succeeds.
                    String relyingPartyId = ((AccountCredentialCreationOptions) options).getRp().id;
                    String userName = ((AccountCredentialCreationOptions) options).getUser().name;
                    if(!Fido2Utils.isFingerprintHardwareDetected(context)){
                        throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "the request's uvm is not match local hardware support");
                    }

                    if (!new PasskeyHand(context).isDeviceSupported(context)) {
                        throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "Passkey not supported");
                    }

                    // Tracking starts only after the pre-checks pass, yet failures before this
                    // point still reach endCallOrQr through handleFailure.
                    TrackHelper.startCallOrQr(tracker,fidoRequest,false);

                    AbstractTeeTransport transport = new TeeTransport(context);
                    transport.initRequest(options,fidoRequest.getSdkVersion(), tracker);

                    // The authenticator is checked only after initRequest, which receives the
                    // options, SDK version and tracker.
                    if (!(transport.getAuthenticator() instanceof AccountAuthenticator)) {
                        throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "No AccountAuthenticator");
                    }

                    handler.setListener(resultListener);

                    // Fido2Application sets resetChecked and releases resetLock after its startup
                    // reset; this call consults that status right before processing.
                    AbstractFido2Application.checkResetStatus();

                    Fido2Processor fidoProcessor = new Fido2Processor(
                            packageName, RequestSource.PUBLIC, transport, tracker);
                    AuthenticatorResponse fidoResponse = fidoProcessor.processRequest(options);

                    // Only an attestation response caches the rp and user; any other response type
                    // still returns success but caches nothing.
                    if (fidoResponse instanceof AuthenticatorAttestationResponse) {
                        AccountUtils.cacheAccountRp(Fido2AccountService.this, relyingPartyId);
                        AccountUtils.cacheAccountUser(Fido2AccountService.this, userName);
                    }

                    handleSuccess(fidoRequest.makeSuccessResponse(fidoResponse), resultListener, tracker);

                    FidoLogger.info("Fido2AccountService", "process end");

                } catch (Exception e) {
                    handleFailure(fidoRequest.makeErrorResponse(e), resultListener, tracker);

                }
            }

        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FidoLogger.info("Fido2AccountService", "onCreate:" + this + " version=2.3.7");
        // Created here so the handler exists before any bind is served.
        handler = new ResponseHandler();
    }

    @Override
    public void onDestroy() {
        FidoLogger.info("Fido2AccountService", "onDestroy() " + this);
        // Drops pending messages so none is delivered to a listener after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

}
