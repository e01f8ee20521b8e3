/*
 * Bound Android service that takes FIDO2 requests over an AIDL binder, hands each one to
 * FidoActivity and relays the activity's reply to the caller. process checks the listener, the
 * request and the calling package. It then tags the request with the caller's package name and
 * stores the listener in the one shared ResultHandle. Last, it passes the activity a Messenger
 * that wraps that handler. When the activity sends back a Message whose obj is the result Intent,
 * ResultHandle forwards it to the stored listener. The handler holds one listener at a time, set
 * by the most recent process call.
 */
package com.garletra.fido2.client;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.util.FidoLogger;

import org.braderix.aidl.IFIDOOperation;
import org.braderix.aidl.IFIDOResponseListener;

public class Fido2Service extends Service {
    private static final String TAG = Fido2Service.class.getSimpleName();
    private ResultHandle requestHandler = null;
    private Messenger msg = null;

    /**
     * Built in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper and handles replies there.
     */
    private static class ResultHandle extends Handler {
        protected IFIDOResponseListener mListener;

        protected void setmListener(IFIDOResponseListener listener){
            FidoLogger.debug(TAG, "setmListener listener:" + listener);
            this.mListener = listener;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FidoLogger.debug(TAG, "handleMessage");
            // msg.obj must be an Intent; any other object makes this cast throw
            // ClassCastException.
            Intent it = (Intent) msg.obj;
            if (mListener != null){
                FidoLogger.debug(TAG, "listener is not null");
                try {
                    // A RemoteException, for example when the caller's process has died, is only
                    // printed and the reply is lost.
                    this.mListener.onResult(it);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else{
                FidoLogger.debug(TAG, "listener is null");
            }
        }
    }

    public void onCreate(){
        FidoLogger.debug(TAG, "onCreate looper:" + Looper.myLooper());
        this.requestHandler = new ResultHandle();
    }

    protected void startActivity(Intent request, Messenger messenger){
        FidoLogger.debug(TAG, "process request");
        request.setClass(this, FidoActivity.class);
        request.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        request.putExtra(Fido2Intent.EXTRA_MESSENGER, messenger);
        startActivity(request);
    }

    public void onDestroy()
    {
        FidoLogger.debug(TAG, "onDestroy");
        stopSelf();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent)
    {
        FidoLogger.debug(TAG, "onBind: " + intent.toString());
        return new Fido2ServiceImpl();
    }

    public class Fido2ServiceImpl extends IFIDOOperation.Stub {

        public Fido2ServiceImpl(){
        }

        @Override
        public synchronized void process(Intent request, IFIDOResponseListener responseListener) throws RemoteException {
            FidoLogger.info(TAG, "Recv request from sdk");

            // With no listener there is nowhere to send a reply, so the request is dropped without
            // any answer.
            if (responseListener == null) {
                FidoLogger.error(TAG, "uafResponseListener is null");
                return;
            }

            if (request == null) {
                FidoLogger.error(TAG, "request is null");
                Intent failedResult = new Intent();
                // The failure reply has status 6 and carries no message and no request id.
                failedResult.putExtra(Fido2Intent.EXTRA_STATUS, 6);
                responseListener.onResult(failedResult);
                return;
            }

            PackageManager pm = getApplicationContext().getPackageManager();
            // getCallingUid names the binder caller only while this call is in progress. If
            // several packages share that uid, only the first one returned is used as the caller.
            String[] packages = pm.getPackagesForUid(getCallingUid());
            if ((packages == null) || (packages.length == 0)) {
                FidoLogger.error(TAG, "calling uid is null");
                Intent failedResult = new Intent();
                failedResult.putExtra(Fido2Intent.EXTRA_STATUS, 6);
                responseListener.onResult(failedResult);
                return;
            }

            FidoLogger.info(TAG, "Processing service request from " + packages[0]);
            String callerPkgName = packages[0];
            request.putExtra("caller_pkg_name", callerPkgName);
            requestHandler.setmListener(responseListener);
            // Each request gets a new Messenger, but every one wraps the same handler and so
            // reaches the same listener.
            msg = new Messenger(requestHandler);
            startActivity(request, msg);
        }
    }
}
