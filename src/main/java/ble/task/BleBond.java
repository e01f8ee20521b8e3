/*
 * Bonds one Bluetooth device and reports the bonded device through the callback. execute runs an
 * optional preTask first, then answers at once when the device is missing or already bonded.
 * Otherwise it registers a bond-state receiver, calls createBond and blocks on releaseSignal until
 * the receiver or cancel() releases it. The receiver and the waiting thread share device, which
 * the receiver replaces with the bonded device or clears. Because the wait blocks, and receivers
 * registered without a handler are delivered on the main thread, execute must run off the main
 * thread, as executeAsync arranges.
 */
package ble.task;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util.FidoLogger;

import java.util.concurrent.Semaphore;

//bond device
public class BleBond extends BleTask {
    /**
     * Must be set through setDevice before execute. It is volatile because the receiver writes it
     * on the main thread while execute reads it on the worker thread.
     */
    public volatile BluetoothDevice device;

    public BleBond(Context context) {
        super(context);
    }


    @Override
    public boolean execute(TaskCallback callback) {
        FidoLogger.info("AkBleBond","execute");
        this.callback= callback;
        // The constructor sets no preTask, so this step runs only when a caller has set one.
        if (null!=preTask)
        {
            if (!preTask.execute(callback))
            {
                FidoLogger.error("AkBleBond","execute pre result is false");
                return false;
            }
        }
        if (null==this.callback)
        {
            return false;
        }
        // A missing device is reported as a success with null, yet execute returns false.
        if (null==device)
        {
            FidoLogger.error("AkBleBond","execute failed by mBleDevice is null");
            this.callback.onSuccess(null);
            return false;
        }
        if (device.getBondState()==BluetoothDevice.BOND_BONDED)
        {
            this.callback.onSuccess(device);
            return true;
        }
        FidoLogger.info("AkBleBond","execute start bond");
        // Each run gets a fresh semaphore with no permits, so acquire below waits for one release
        // from the receiver or from cancel().
        releaseSignal=new Semaphore(0);
        BroadcastReceiver mBondReceiver=new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                FidoLogger.info("AkBleBond","BroadcastReceiver onReceive");
                BluetoothDevice bluetoothDevice= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Broadcasts for other devices, or broadcasts without a device extra, are ignored
                // and the wait continues.
                if (!(null==bluetoothDevice||!bluetoothDevice.getAddress().equals(device.getAddress())))
                {
                    int bondState=intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,BluetoothDevice.BOND_NONE);
                    FidoLogger.info("AkBleBond","bondState:" + bondState);
                    // Only BOND_BONDED and BOND_NONE end the wait, so BOND_BONDING keeps the wait
                    // going. A bond that ends in BOND_NONE clears device, so onSuccess below
                    // receives null.
                    if(bondState == BluetoothDevice.BOND_BONDED) {
                        device=bluetoothDevice;
                        releaseSignal.release();
                    } else if(bondState == BluetoothDevice.BOND_NONE) {
                        device=null;
                        releaseSignal.release();
                    }
                } else {
                    FidoLogger.error("AkBleBond","BluetoothDevice error,return");
                }
            }
        };
        IntentFilter bondFilter=new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver is registered before createBond so that a state change arriving quickly is
        // not missed.
        context.registerReceiver(mBondReceiver,bondFilter);
        if (!device.createBond())
        {
            context.unregisterReceiver(mBondReceiver);
            this.callback.onError(3);
            return false;
        }else {//lock until onReceive active
            try {
                releaseSignal.acquire();
            } catch (InterruptedException e) {
                // After an interruption, the wait is abandoned and null is reported.
                FidoLogger.error("AkBleBond", e.toString());
                Thread.currentThread().interrupt();
                context.unregisterReceiver(mBondReceiver);
                this.callback.onSuccess(null);
                return false;
            }
        }
        context.unregisterReceiver(mBondReceiver);
        // cancel() clears callback before releasing the semaphore, so a cancelled bond reports
        // nothing here.
        if (null!=this.callback)
        {
            this.callback.onSuccess(device);
        }
        FidoLogger.info("AkBleBond","execute end");
        return true;
    }

    public void setDevice(BluetoothDevice bluetoothDevice)
    {
        this.device=bluetoothDevice;
    }
}
