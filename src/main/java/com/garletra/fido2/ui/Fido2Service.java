/*
 * Accepts FIDO request Intents from other apps through an AIDL binder and names the caller by the
 * binder's calling uid. Each request then goes down one of two paths. A silent request runs at
 * once on the binder thread, holding a lock on the service. A fresh TrackHelper session is stored
 * in the shared session field for it, and sendSuccess or sendFailure ends that session. Any other
 * request is handed to Fido2Activity with a Messenger that wraps a ResponseHandler made for that
 * request. The handler passes the activity's result Intents to the caller's listener on the main
 * thread.
 */
package com.garletra.fido2.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import analytics.TrackHelper;

import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.DeleteOptions;
import com.garletra.fido2.param.client.GetCredentialListOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.fido2.passkey.hand.LocalClassLoader;

import fido.FidoUtil;

import org.braderix.aidl.IFIDOOperation;
import org.braderix.aidl.IFIDOResponseListener;

import fido.client.Fido2Processor;

import app.credential.request.CredentialRequest;
import app.credential.request.Fido2IntentHandler;

import app.util.FidoLogger;

public class Fido2Service extends Service {

    private static final String TAG = "Fido2Service";

    /**
     * Service-wide handler: onCreate creates it and onDestroy clears it. On the silent path it
     * only stores the listener, because results go straight to the listener through sendSuccess or
     * sendFailure.
     */
    public ResponseHandler responseHandler = null;
    /**
     * Current analytics session, replaced on each silent request and read by sendSuccess and
     * sendFailure. Binder calls can overlap, so the silent path writes and reads it only inside
     * synchronized (Fido2Service.this).
     */
    public TrackHelper session;

    /**
     * onBind returns a new instance for each bind. process runs on a binder thread, so two calls
     * can run at the same time; only the silent block is serialized.
     */
    public class OperationBinder extends IFIDOOperation.Stub {

        @Override
        public void process(Intent request, IFIDOResponseListener responseListener) throws RemoteException {
            FidoLogger.info(TAG, "process:" + this + " version=2.3.7");
            FidoLogger.info(TAG, "recv request from sdk");
            // If the request or the listener is null, the call is only logged and the caller never
            // gets a callback.
            if (request != null && responseListener != null) {
                Context context = getApplicationContext();
                RequestSource source = RequestSource.PUBLIC;
                // Binder.getCallingUid reflects the incoming transaction only while it is being
                // handled, so the caller's package is resolved here on the binder thread.
                String callerPackageName = FidoUtil.getPackageNameForUid(context, Binder.getCallingUid());

                CredentialRequest fidoRequest = Fido2IntentHandler.retrieveRequestFromPublicService(request, callerPackageName);
                RequestOptions options = fidoRequest.getOptions();

                FidoLogger.info(TAG, "Processing service request callerPackageName: " + callerPackageName);

                // Add client info to the request intent
                request.putExtra("caller_pkg_name", callerPackageName);

                // Store the listener
                getResponseHandler(Fido2Service.this).setListener(responseListener);

                // Silent requests are processed here without starting an activity
                if (isSilentOperation(Fido2Service.this, options)) {
                    FidoLogger.info(TAG, "process silent request !");
                    synchronized (Fido2Service.this) {
                    setSession(Fido2Service.this, new TrackHelper(context));
                    TrackHelper.startCallOrQr(getSession(Fido2Service.this), fidoRequest, false);
                    LocalClassLoader localClassLoader = new LocalClassLoader(context);
                    // Loads the transport by the key "fido2localclass" and casts it. That cast
                    // sits outside the try below, so a ClassCastException would leave process
                    // rather than reach the error path.
                    AbstractLocalTransport localTransport = (AbstractLocalTransport) localClassLoader.instanceClass("fido2localclass", AbstractLocalTransport.class, Fido2Service.this);
                    // initRequest prepares the transport with the options, SDK version and session
                    // before Fido2Processor uses it.
                    localTransport.initRequest(options, fidoRequest.getSdkVersion(), getSession(Fido2Service.this));
                    try {
                        // processRequest blocks this binder thread until the authenticator answers
                        // or throws.
                        AuthenticatorResponse response = new Fido2Processor(callerPackageName, source, localTransport, getSession(Fido2Service.this)).processRequest(options);
                        sendSuccess(fidoRequest.makeSuccessResponse(response), responseListener);
                        FidoLogger.info(TAG, "process end");
                    } catch (Exception e) { // an error occurred
                        // If a check-support creation fails, the caller still gets a success
                        // Intent built from a null response, not an error. Every other silent
                        // operation gets the Intent from makeErrorResponse.
                        if (canCreateSilently(Fido2Service.this, options)) {
                            FidoLogger.error(TAG, "process end: no available authenticators ");
                            sendSuccess(fidoRequest.makeSuccessResponse(null), responseListener);
                        } else {
                            Intent error = fidoRequest.makeErrorResponse(e);
                            forwardFailure(Fido2Service.this, error, responseListener);
                        }

                    }
                    }
                } else {
                    // Start the activity for the request putting the response messenger so that
                    // it can relay the results to the SDK for processing. Each activity request
                    // gets a handler of its own, so a later request cannot take over its listener.
                    ResponseHandler handler = new ResponseHandler(getMainLooper());
                    handler.setListener(responseListener);
                    request.putExtra("messenge", new Messenger(handler));
                    request.setClass(Fido2Service.this, Fido2Activity.class);
                    request.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Fido2Service.this.startActivity(request);

                }
            } else {
                FidoLogger.error(TAG, "process error by request or listener is null");
            }
        }
    }

    /**
     * Static pass-through to isSilentCreation, called from the binder with the outer service
     * instance.
     */
    public static boolean canCreateSilently(Fido2Service fido2Service, RequestOptions options){
        return fido2Service.isSilentCreation(options);
    }

    /**
     * True only for creation options that Fido2IntentHandler treats as a check-support request. A
     * plain creation request returns false and opens the activity.
     */
    public final boolean isSilentCreation(RequestOptions options) {
        return options instanceof PublicKeyCredentialCreationOptions &&
                Fido2IntentHandler.isCheckSupportRequest((PublicKeyCredentialCreationOptions) options);
    }

    public boolean isSilentAuthentication(RequestOptions requestOptions) {
        return Fido2IntentHandler.hasGmKeyExtension(requestOptions);
    }

    /**
     * Decides the path in process. For example, DeleteOptions is silent and shows no UI, while
     * creation options that are not a check-support request start Fido2Activity.
     */
    public final boolean isSilentRequest(RequestOptions requestOptions) {
        return isSilentCreation(requestOptions) ||
                isSilentAuthentication(requestOptions) ||
                requestOptions instanceof ResetOptions ||
                requestOptions instanceof GetCredentialListOptions ||
                requestOptions instanceof DeleteOptions;
    }

    public static boolean isSilentOperation(Fido2Service fido2Service, RequestOptions options){
        return fido2Service.isSilentRequest(options);
    }

    /**
     * The listener is called before the session is ended. If onResult throws RemoteException, the
     * exception propagates and endCallOrQr is not reached.
     */
    public void sendSuccess(Intent response, IFIDOResponseListener listener) throws RemoteException {
        FidoLogger.info(TAG, "onResponseSuccess");
        // Send response back via public service, NOT the messenger
        listener.onResult(response);
        // A successful call is recorded with code 0 and an empty message.
        TrackHelper.endCallOrQr(getSession(Fido2Service.this), true, 0, "", false);
    }

    public static void forwardFailure(Fido2Service fido2Service, Intent response, IFIDOResponseListener listener) throws RemoteException {
        fido2Service.sendFailure(response,listener);
    }

    public final void sendFailure(Intent response, IFIDOResponseListener listener) throws RemoteException {
        FidoLogger.error(TAG, "failedFromException");
        // Send response back via public service, NOT the messenger
        listener.onResult(response);
        // The status is read from the "status" extra and defaults to 0 when absent. getStringExtra
        // returns null when there is no "message" extra.
        int errorCodeInt = response.getIntExtra("status", 0);
        String errorMessage = response.getStringExtra("message");
        TrackHelper.endCallOrQr(getSession(Fido2Service.this), false, errorCodeInt, errorMessage, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        FidoLogger.info(TAG, "onBind: " + intent.toString());
        return new OperationBinder();
    }

    @Override
    public void onCreate() {
        FidoLogger.info(TAG, "onCreate:" + this + " version=2.3.7");
        // Built on the main looper, so handleMessage runs on the main thread.
        responseHandler = new ResponseHandler(getMainLooper());
    }

    @Override
    public void onDestroy() {
        FidoLogger.info(TAG, "onDestroy " + this);
        this.stopSelf();
        // Messages pending on the service's handler are dropped; getResponseHandler returns null
        // after this. An activity request's result goes through that request's own handler.
        responseHandler.removeCallbacksAndMessages(null);
        responseHandler = null;
        super.onDestroy();
    }

    /**
     * Relays result Intents that the activity posts through the Messenger; msg.obj must be an
     * Intent. Each handler keeps one listener, and setListener replaces it. With no listener, the
     * message is dropped. A RemoteException from a caller that has died is swallowed.
     */
    public static class ResponseHandler extends Handler {

        /**
         * Only one listener is kept; a later setListener replaces it for every message after that.
         */
        public IFIDOResponseListener listener;

        public ResponseHandler(Looper looper) {
            super(looper);
        }

        public void setListener(IFIDOResponseListener listener) {
            FidoLogger.debug(TAG, "setListener listener:" + listener);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FidoLogger.debug(TAG, "handleMessage");
            Intent response = (Intent) msg.obj;
            if (listener != null) {
                FidoLogger.debug(TAG, "listener is not null");
                try {
                    listener.onResult(response);
                } catch (RemoteException e) {
                    /**
                     * ignore
                     */
                }
            } else {
                FidoLogger.debug(TAG, "listener is null");
            }
        }
    }

    /**
     * Static accessors for the outer instance's fields. On the silent path they are called inside
     * the lock, so the session that is read is the one set for that request.
     */
    public static TrackHelper getSession(Fido2Service fido2Service) {
        return fido2Service.session;
    }

    public static void setSession(Fido2Service fido2Service, TrackHelper track) {
        fido2Service.session = track;
    }

    public static ResponseHandler getResponseHandler(Fido2Service fido2Service) {
        return fido2Service.responseHandler;
    }

}
