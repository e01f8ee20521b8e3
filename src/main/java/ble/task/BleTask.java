/*
 * Shared base for the BLE tasks: each subclass implements a blocking execute that reports through
 * a TaskCallback and can first run a prerequisite preTask with the same callback. executeAsync
 * moves execute onto the disk IO thread and wraps the callback so reports reach the main thread. A
 * blocking execute waits on releaseSignal, which cancel() releases after clearing callback and
 * cancelling the preTask chain. checkPermission consults permissionManager and tells the callback
 * which permissions were granted or denied.
 */
package ble.task;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import fido.TaskExecutor;
import fido.PermissionManager;

import app.util.FidoLogger;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Base class that defines how the BLE tasks handle their work.
 */
public abstract class BleTask {
    /**
     * Service UUIDs for the hybrid tasks. The advertiser sends PRIMARY_UUID, and the hybrid scan
     * accepts service data under either one, preferring PRIMARY_UUID.
     */
    public static final UUID PRIMARY_UUID = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
    public static final UUID SECONDARY_UUID = UUID.fromString("0000fde2-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public BluetoothManager bluetoothManager;
    /**
     * Volatile because cancel() clears it from another thread while execute and platform callbacks
     * read it. A null value means nothing more is reported.
     */
    public volatile TaskCallback callback;
    public PermissionManager permissionManager;
    /**
     * Created by each blocking execute before it waits, and released by cancel() or by that task's
     * own callbacks.
     */
    public Semaphore releaseSignal;
    public BleTask preTask;

    public BleTask(Context context) {
        this.context = context;
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Execute the task.
     */
    public abstract boolean execute(TaskCallback callback);

    /**
     * The lock is held only while posting. execute itself runs later on the disk IO thread outside
     * the lock, so cancel() can still get the lock and wake its wait.
     */
    public synchronized void executeAsync(TaskCallback callback)
    {
        FidoLogger.info("BluetoothBle","executeAsync");

        TaskExecutor.getInstance().postToDiskIo(() -> execute(new MainThreadCallback(callback)));
    }

    /**
     * Clears callback first so a woken execute skips its final report, then cancels the
     * prerequisite chain. The semaphore is released so a current or later acquire returns.
     */
    public synchronized void cancel()
    {
        FidoLogger.info("BluetoothBle","cancel");
        callback = null;
        if (null != preTask)
        {
            preTask.cancel();
            // Dropping preTask means a later execute on the same object skips the prerequisite
            // step.
            preTask = null;
        }

        if (null != releaseSignal)
        {
            releaseSignal.release();
        }
    }

    /**
     * Passed on only to the current preTask, so call this after setPreTask. Every task
     * dereferences permissionManager in execute, so it must be set before execute.
     */
    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;

        if (null != preTask)
        {
            preTask.setPermissionManager(permissionManager);
        }
    }

    public void setPreTask(BleTask preTask)
    {
        this.preTask = preTask;
    }

    /**
     * Checks if the necessary permissions have been granted and reports
     * the outcome to the callback.
     *
     * @return true if the necessary permissions have been granted.
     */
    public boolean checkPermission(String[] permissions) {
        FidoLogger.info("BluetoothBle","checkPermission permissions=" + Arrays.toString(permissions));
        // The outcome goes both ways: the granted or denied list goes to the callback when one is
        // set, and the boolean goes back to the caller.
        if(permissionManager.hasPermissions(context, permissions)) {
            if(callback != null) {
                callback.onPermissionGranted(permissions);
            }
            return true;
        }
        if(callback != null) {
            callback.onPermissionDenied(permissions);
        }
        return false;
    }

    /**
     * Wrapper to ensure main thread calls on callback
     */
    public static class MainThreadCallback implements TaskCallback {

        /**
         * Each method below forwards to delegate at once when already on the main thread and
         * otherwise posts the call there. A null delegate makes every method do nothing.
         */
        public final TaskCallback delegate;

        public MainThreadCallback(TaskCallback callback) {
            delegate = callback;
        }

        @Override
        public void onSuccess(Object result) {
            if (null != delegate)
            {
                if (TaskExecutor.getInstance().isMainThread())
                {
                    delegate.onSuccess(result);
                }
                else
                {
                    // Off the main thread the call is queued rather than run, so onSuccess returns
                    // before the delegate sees the result.
                    TaskExecutor.getInstance().postToMain(() -> {
                        dispatchSuccess(result);
                    });
                }
            }
        }

        private void dispatchSuccess(Object result)
        {
            delegate.onSuccess(result);
        }

        @Override
        public void onPermissionGranted(String[] permissions) {
            if (null != delegate)
            {
                if (TaskExecutor.getInstance().isMainThread())
                {
                    delegate.onPermissionGranted(permissions);
                }
                else
                {
                    TaskExecutor.getInstance().postToMain(() -> {
                        dispatchPermissionGranted(permissions);
                    });
                }
            }
        }

        private void dispatchPermissionGranted(String[] permissions)
        {
            delegate.onPermissionGranted(permissions);
        }

        @Override
        public void onPermissionDenied(String[] permissions) {
            if (null != delegate)
            {
                if (TaskExecutor.getInstance().isMainThread())
                {
                    delegate.onPermissionDenied(permissions);
                }
                else
                {
                    TaskExecutor.getInstance().postToMain(() -> {
                        dispatchPermissionDenied(permissions);
                    });
                }
            }
        }

        private void dispatchPermissionDenied(String[] permissions)
        {
            delegate.onPermissionDenied(permissions);
        }

        @Override
        public void onError(int errCode) {
            if (null != delegate)
            {
                if (TaskExecutor.getInstance().isMainThread())
                {
                    delegate.onError(errCode);
                }
                else
                {
                    TaskExecutor.getInstance().postToMain(() -> {
                        dispatchError(errCode);
                    });
                }
            }
        }

        private void dispatchError(int errCode)
        {
            delegate.onError(errCode);
        }
    }
}
