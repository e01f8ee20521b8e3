/*
 * Drives one FIDO2BLEDevice from a calling thread: connect repeats the connection until the device
 * reports itself initialized, exec sends one request and returns the answer, and stop disconnects.
 * Both waits use mSemaphore, which each gets fresh just before acting, and the callbacks
 * onInitialized, onResponseAvailable, onException and a disconnect release it. Responses pass from
 * callback to caller through mResponse, and three callbacks are also forwarded to the listener
 * given at construction.
 */
package com.garletra.fido2.client.logical.transport.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.Fido2Cache;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AuthenticatorTransport;
import app.util.FidoLogger;
import app.util.ByteUtils;

import co.nstant.in.cbor.CborException;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Turns the asynchronous FIDO2BLEDevice callbacks into blocking calls. connect and exec wait on a
 * semaphore that the callbacks release. As a Transport, each CTAP command or U2F APDU goes out as
 * one MSG request.
 */
public class BleTransport extends Transport implements ITransport, FIDO2BLEDeviceNotification {

    private static final String TAG = "BleTransport";

    /**
     * Weak, so the transport does not keep the IConnect alive; once it is collected, keepalive
     * reports are dropped.
     */
    private WeakReference<IConnect> mCallback;

    private Context mContext = null;
    private WeakReference<FIDO2BLEDeviceNotification> mNotification;

    /**
     * Created only by the three-argument constructor; connect, exec and stop all use it, so they
     * need a transport built that way.
     */
    private FIDO2BLEDevice mFidoDevice;
    /**
     * Written by onResponseAvailable on the callback thread and read by exec after its wait ends.
     */
    private byte[] mResponse;

    private final BluetoothDevice mDevice;

    public BleTransport(BluetoothDevice device) {
        mDevice = device;
    }

    public BleTransport(Context context, BluetoothDevice device, FIDO2BLEDeviceNotification notification) {
        this.mContext = context;
        mDevice = device;
        mNotification = new WeakReference<>(notification);
        mFidoDevice = new FIDO2BLEDevice(device, this, context);
    }

    private volatile Semaphore mSemaphore;

    /**
     * A timeout of 0 or less waits with no limit. A positive timeout returns after that many
     * milliseconds even without a permit, and an interrupt ends the wait with the thread's
     * interrupt flag set again. The return does not tell these cases apart.
     */
    private void lock(long timeout) {
        if (mSemaphore == null) {
            mSemaphore = new Semaphore(0);
        }
        if (timeout > 0) {
            try {
                mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            try {
                mSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Releases only when no permit is free, so several callbacks for one wait, such as an
     * exception followed by a disconnect, leave at most one permit.
     */
    private void unlock() {
        if (mSemaphore != null && mSemaphore.availablePermits() <= 0) {
            mSemaphore.release();
        }
    }

    private void onKeepAlive() {
        if (mCallback != null && mCallback.get() != null) {
            mCallback.get().onKeeplive(null);
        }
    }

    private boolean connectState(){
        if(mFidoDevice != null){
            return mFidoDevice.isConnected();
        }
        return false;
    }

    /**
     * Makes up to five attempts. Each runs only while the device is not connected, and the loop
     * stops with false when the device has been discarded or the wait is interrupted. After a
     * wait, connected and initialized gives true and connected but not initialized gives false,
     * both with no further attempt; only a failed connection moves on to the next, so five
     * disconnects in a row return false.
     */
    public boolean connect() {
        boolean initialized = false;
        for(int i=0;i<5;i++) {
            if(!connectState()) {
                if (mFidoDevice.isDiscarded()) {//the device has been discarded
                    initialized = false;
                    break;
                }
                // Made before connecting, so callbacks that come before the wait are not lost.
                mSemaphore = new Semaphore(0);
                mFidoDevice.connect(mContext);//connect and init
                lock(0);//wait initialized
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                FidoLogger.debug(TAG, "connect state:" + mFidoDevice.isConnected());
                if (mFidoDevice.isConnected()) {
                    FidoLogger.debug(TAG, "connect success");
                    if (mFidoDevice.isInitialize()) {
                        FidoLogger.debug(TAG, "init success");
                        initialized = true;
                        break;
                    } else {
                        initialized = false;
                        FidoLogger.debug(TAG, "init failed");
                        break;
                    }
                } else {
                    FidoLogger.debug(TAG, "connect failed");
                }
            }
        }
        return initialized;
    }

    @Override
    public void init(Context context, IConnect callback) throws AkException {
        FidoLogger.debug(TAG, "init start");
        mCallback = new WeakReference<>(callback);
        FidoLogger.debug(TAG, "init finish");
    }

    @Override
    public byte[] exec(String tag, byte[] data) throws AkException {
        // Preset so that a wait ended by onException or a disconnect, neither of which stores a
        // response, returns this one byte.
        mResponse = new byte[]{6};
        // A fresh semaphore with no permits, so a permit left by an earlier callback cannot end
        // this wait; made before the request goes out, so an early answer is not lost.
        mSemaphore = new Semaphore(0);
        // A false return means the request was not sent; the exception carries the same value as
        // the preset response.
        boolean state = mFidoDevice.exchangeApdu(data);
        if (!state) {
            throw new AkException((short) 6);
        }
        lock(0);
        if (mResponse != null) {
            FidoLogger.debug(TAG, "exec response:" + ByteUtils.toHex(mResponse));
        } else {
            // A null delivered by onResponseAvailable is replaced by this one-byte response.
            mResponse = new byte[]{127};
            FidoLogger.debug(TAG, "exec response null");
        }
        return mResponse;
    }

    @Override
    public byte[] exec(byte commandByte, Request request) throws AkException, CborException {
        // Encodes the request, or passes null when there is none, joins it to the command byte and
        // sends it through the blocking exec; a CborException from encoding propagates.
        return exec(getTAG(), Command.combine(commandByte, request == null ? null : request.encode()));
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public AuthenticatorTransport[] getTransports() {
        return new AuthenticatorTransport[]{AuthenticatorTransport.BLE};
    }

    @Override
    public Attachment getAuthenticatorAttachment() {
        return Attachment.CROSS_PLATFORM;
    }

    @Override
    public void stop() throws AkException {
        // A discarded device is not disconnected again.
        if(!mFidoDevice.isDiscarded()) {
            mFidoDevice.disconnect();
        }
    }

    @Override
    public void onInitialized(FIDO2BLEDevice device) {
        FidoLogger.debug(TAG, "onInitialized");
        unlock();
    }

    @Override
    public void onConnectionStateChanged(FIDO2BLEDevice device, int state) {
        FidoLogger.debug(TAG, "onConnectionStateChanged state:" + state);
        // Each connection records the device address in Fido2Cache; a disconnect wakes a pending
        // connect or exec.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            Fido2Cache.saveBleCache(mContext, device.getAddress());
        }
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            unlock();
        }
        if(mNotification != null && mNotification.get() != null) {
            mNotification.get().onConnectionStateChanged(device, state);
        }
    }

    @Override
    public void onResponseAvailable(FIDO2BLEDevice device, byte[] response) {
        FidoLogger.debug(TAG, "onResponseAvailable");
        // Stored before unlock so the woken exec reads this response.
        mResponse = response;
        unlock();
        if(mNotification != null && mNotification.get() != null) {
            mNotification.get().onResponseAvailable(device, response);
        }
    }

    @Override
    public void onKeepAlive(FIDO2BLEDevice device, int reason) {
        FidoLogger.debug(TAG, "onKeepAlive");
        onKeepAlive();
    }

    @Override
    public void onCharacteristicDataAvailable(FIDO2BLEDevice device, byte[] data) {
        // Only logs; characteristic data is neither stored nor passed on.
        FidoLogger.debug(TAG, "onCharacteristicDataAvailable");
    }

    @Override
    public void onException(FIDO2BLEDevice device, String errorMessage) {
        FidoLogger.debug(TAG, "onException");
        Thread.dumpStack();
        // Wakes a pending wait without storing a response.
        unlock();
        if(mNotification != null && mNotification.get() != null) {
            mNotification.get().onException(device, errorMessage);
        }
    }
}
