/*
 * Keeps one process-wide binding to an external app's passkey AIDL service and reads its cloud
 * sync status. getCloudSyncStatus first tests the cached binder with checkServiceConnected. If
 * that fails, it calls bindService, which blocks a worker thread on connectSemaphore until
 * onServiceConnected stores the interface and sets connecting, or until three seconds pass. The
 * connecting flag and the codeBookPasskey field are shared between the caller's thread and the
 * ServiceConnection callbacks. The disconnect, null-binding and died callbacks clear connecting,
 * so the next status call binds again.
 */
package com.garletra.fido2.passkey;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import app.util.FidoLogger;

import com.heytap.passkey.aidl.ICodeBookPasskey;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CodeBookServiceProxy implements ServiceConnection {

    public volatile ICodeBookPasskey codeBookPasskey = null;
    public volatile boolean connecting;
    public final Context appContext;
    public final Intent bindIntent;
    /**
     * Replaced by a fresh zero-permit semaphore on every bindService call, so a wait succeeds only
     * after that bind's onServiceConnected releases a permit.
     */
    public Semaphore connectSemaphore = null;
    public static volatile CodeBookServiceProxy instance = null;
    public Semaphore lockSemaphore = null;

    /**
     * Double-checked locking on the volatile instance: once it is set, the lock is skipped. Only
     * the first caller's context is used, and later contexts are ignored.
     */
    public static CodeBookServiceProxy getInstance(Context context) {
        if (instance == null) {
            synchronized (CodeBookServiceProxy.class) {
                if (instance == null) {
                    instance = new CodeBookServiceProxy(context);
                }
            }
        }
        return instance;
    }


    public CodeBookServiceProxy(Context context) {

        // Holding the application context lets the singleton outlive the caller's components, and
        // it unbinds with the same context it bound with.
        this.appContext = context.getApplicationContext();

        // Builds an explicit intent, action plus target package, which bindService needs to find
        // the service.
        Intent intent = new Intent();
        intent.setAction("com.coloros.codebook.PasskeyService");
        intent.setPackage("com.coloros.codebook");
        bindIntent = intent;
    }

    public final void bindService() {

        FidoLogger.debug(CodeBookServiceProxy.class.getSimpleName(), "bindService()");

        // ServiceConnection callbacks arrive on the main thread, so blocking here would stall
        // until the timeout instead of connecting.
        if (Looper.getMainLooper().isCurrentThread()) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "bindService must run work thread");
            return;
        }
        if (bindIntent == null) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "mBindIntent is null");
            return;
        }
        // Cleared before binding so that a stale true from an earlier connection cannot pass as
        // success for this bind.
        this.connecting = false;
        this.connectSemaphore = new java.util.concurrent.Semaphore(0);

        boolean result = false;
        try {
            result= appContext.bindService(bindIntent, CodeBookServiceProxy.this, Context.BIND_AUTO_CREATE);
            FidoLogger.debug(CodeBookServiceProxy.class.getSimpleName(), "bindService result=" + result);
        } catch (Exception e) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "bindService Exception:" + e.getMessage());
            return;
        }
        // A false result means no connection callback will follow, so there is nothing to wait
        // for.
        if (!result) { return; }

        try {
            // Waits at most 3 seconds for a permit. A timeout is only logged, and callers judge
            // the outcome from connecting.
            boolean isLocked = this.connectSemaphore.tryAcquire(1, 3, TimeUnit.SECONDS);
            FidoLogger.debug(CodeBookServiceProxy.class.getSimpleName(), "bindService end, isLocked=" + isLocked);
            return;
        } catch (InterruptedException e) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "bindService InterruptedException:" + e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    public final boolean checkServiceConnected() {

        FidoLogger.debug(CodeBookServiceProxy.class.getSimpleName(), "checkServiceConnected()");

        // The null check comes first because the later checks call asBinder on the interface.
        if (this.codeBookPasskey == null) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "mCodeBookPasskey is Null");
            return false;
        }
        if (!this.connecting) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "isConnecting false");
            return false;
        }
        if (!this.codeBookPasskey.asBinder().pingBinder()) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "pingBinder false");
            return false;
        }
        if (!this.codeBookPasskey.asBinder().isBinderAlive()) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "isBinderAlive false");
            return false;
        }
        return true;
    }


    public int getCloudSyncStatus() {

        FidoLogger.debug(CodeBookServiceProxy.class.getSimpleName(), "getCloudSyncStatus()");

        // Returned unchanged when binding fails or the remote call throws, so -1 means no status
        // was read.
        int state = -1;
        if (!this.checkServiceConnected()) {
            bindService();
            if (!this.connecting) {
                FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "bindService failed");
                return state;
            }
        }
        try {
            FidoLogger.debug(CodeBookServiceProxy.class.getSimpleName(), "getCloudSyncStatus start");
            state = this.codeBookPasskey.getCloudSyncStatus();
            FidoLogger.debug(CodeBookServiceProxy.class.getSimpleName(), "getCloudSyncStatus end，" + " state: " + state);
        } catch (RemoteException e) {
            FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "getCloudSyncStatus RemoteException:" + e.getMessage());
        }
        return state;
    }


    @Override
    public final void onBindingDied(ComponentName name) {
        FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "onBindingDied()");
        // Keeps codeBookPasskey but clears connecting, so checkServiceConnected fails and the next
        // call binds again. Unbinding releases the dead binding so a fresh bind can be made.
        this.connecting = false;
        this.appContext.unbindService(CodeBookServiceProxy.this);
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "onNullBinding()");
        this.connecting = false;
        this.appContext.unbindService(CodeBookServiceProxy.this);
        // Also cleared because the service returned no binder to call.
        this.codeBookPasskey = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        FidoLogger.debug(CodeBookServiceProxy.class.getSimpleName(), "onServiceConnected() " + name.toString());

        this.connecting = true;

        this.codeBookPasskey = ICodeBookPasskey.Stub.asInterface(service);
        // Releasing after both fields are set lets the thread waiting in bindService see them when
        // its wait returns.
        this.connectSemaphore.release();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        FidoLogger.error(CodeBookServiceProxy.class.getSimpleName(), "onServiceDisconnected()");
        // The binding stays registered, so the system may deliver onServiceConnected again later.
        // Until then, checks fail on connecting.
        this.connecting = false;
    }
}
