/*
 * Runs one FIDO2 request for the client over a USB security key. execute marks the request running
 * and moves all work to a disk-IO task, which polls the attached devices about once a second until
 * a HID-class or per-interface-class device appears or the request ends, asks for permission if
 * needed, opens a channel through UsbChannelFactory and runs a Fido2Processor on it. The main
 * thread is told through onUsbReady once the channel is open, and the result or exception goes to
 * client.notifyCompleted. usbChannel is guarded by lock so that the worker and release never both
 * hold the same open channel.
 */
package app.fido.executor;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.executor.Fido2Executor;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;

import usb.UsbChannelFactory;
import usb.UsbDeviceChannel;

import fido.TaskExecutor;

import app.fido2.Fido2Client;
import app.util.FidoLogger;
import fido.client.Fido2Processor;

public class UsbExecutor extends Fido2Executor {

    public final UsbManager usbManager;

    /**
     * Used for the timed wait between scans and to hand the channel between the worker and release.
     */
    public final Object lock = new Object();

    /**
     * Written only inside synchronized (lock): set by the worker after opening, taken and cleared
     * by release.
     */
    public UsbDeviceChannel usbChannel;

    public UsbExecutor(Fido2Client client) {
        super(client);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Taking and clearing the field under the lock means a channel the worker has published is
     * stopped by exactly one caller of release.
     */
    @Override
    public void release() {
        FidoLogger.info("UsbExecutor", "release");
        super.release();
        UsbDeviceChannel channel;
        synchronized (lock) {
            channel = usbChannel;
            usbChannel = null;
        }
        if (channel != null) {
            channel.stop();
        }
    }

    /**
     * Callable from the worker thread; handleUsbError then runs on the main thread.
     */
    public final void callUsbError(Fido2ApiClient.Status status, Intent response) {
        FidoLogger.error("UsbExecutor", "callUsbError status:" + status);

        TaskExecutor.getInstance().postToMain(() -> handleUsbError(status, response));
    }

    /**
     * Returns at once; device scanning, opening and the whole exchange happen on the disk-IO task.
     */
    public void execute() {
        FidoLogger.info("UsbExecutor", "execute");
        setState(State.RUNNING);
        TaskExecutor.getInstance().postToDiskIo(() -> runUsbExecution());
    }

    /**
     * Sets END before the callback, which must be a Fido2ApiClient.UsbCallback and receives only
     * the status; the response reaches the client only when the callback returns false.
     */
    public final void handleUsbError(Fido2ApiClient.Status status, Intent response) {
        FidoLogger.info("UsbExecutor", "callUsbError run");
        if (isEnd()) {
            return;
        }
        setState(State.END);
        boolean isDisposed = ((Fido2ApiClient.UsbCallback) callback).onUsbError(status);
        FidoLogger.info("UsbExecutor", "callUsbError isDisposed:" + isDisposed);

        if (!isDisposed) {
            client.notifyCompleted(response);
        }
        release();
    }

    /**
     * Each pass that finds no device waits up to one second on lock, so a key plugged in after
     * about 3 seconds is picked up on roughly the fourth scan. The loop ends only when a device is
     * found or the request has ended.
     */
    public final void runUsbExecution() {
        FidoLogger.info("UsbExecutor", "execute run");
        try {
            UsbDevice usbDevice;
            do {
                usbDevice = findUsbDevice();
                FidoLogger.info("UsbExecutor", "devInfo=" + usbDevice);
                if (usbDevice == null) {
                    synchronized (lock) {
                        lock.wait(1000L);
                    }
                }
            } while (usbDevice == null && !isEnd());

            if (isEnd()) {
                return;
            }

            if (usbDevice == null) {
                FidoLogger.warn("UsbExecutor", "execute usbDevice is null,return");
                return;
            }

            // State is checked again after asking for permission, since the request can end while
            // that call runs.
            if (!usbManager.hasPermission(usbDevice)) {
                requestUsbPermission(usbDevice);
                if (isEnd()) {
                    return;
                }
            }

            // A null channel becomes ERROR_USB_OPEN with ABORT_ERR.
            UsbDeviceChannel channel = UsbChannelFactory.open(usbManager, usbDevice);
            if (channel == null) {
                Fido2Exception fido2Exception = new Fido2Exception(ClientStatus.ABORT_ERR);
                callUsbError(Fido2ApiClient.Status.ERROR_USB_OPEN, client.getRequest().makeErrorResponse(fido2Exception));
                return;
            }
            // If release already ran it could not see this channel, so the worker stops it itself
            // instead of publishing it.
            synchronized (lock) {
                if (isEnd()) {
                    channel.stop();
                    return;
                }
                usbChannel = channel;
            }

            // Posted before the exchange starts, so the ready callback and processRequest run at
            // the same time on different threads.
            TaskExecutor.getInstance().postToMain(() -> onUsbConnectSuccess());

            Fido2Processor processor = new Fido2Processor(client.getCallerPackageName(), client.getRequestSource(), channel, client.getSession());
            processor.setListener((Fido2Processor.UserInteraction) callback);
            AuthenticatorResponse response = processor.processRequest(client.getRequestOptions());

            if (isEnd()) {
                FidoLogger.warn("UsbExecutor", "execute processor isStateEnd,return");
                return;
            }

            // Release comes before notifyCompleted so the channel is stopped before the client
            // sees the result.
            release();
            client.notifyCompleted(client.getRequest().makeSuccessResponse(response));
        } catch (Exception e) {
            FidoLogger.error("UsbExecutor", e.toString());
            if (isEnd()) {
                return;
            }
            release();
            client.notifyCompleted(client.getRequest().makeErrorResponse(e));
        }
        FidoLogger.info("UsbExecutor", "execute end");
    }

    /**
     * Returns the first matching device in the manager's map order; for a list holding a class-9
     * hub and a class-0 key, the hub is skipped and the key returned. Null when nothing matches.
     */
    public final UsbDevice findUsbDevice() {
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // accept HID devices (class 3) and devices whose class is defined per interface (class 0)
            if (usbDevice.getDeviceClass() != UsbConstants.USB_CLASS_HID && usbDevice.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) {
                continue;
            }
            return usbDevice;
        }
        return null;
    }

    public final void requestUsbPermission(UsbDevice usbDevice) {
        FidoLogger.info("UsbExecutor", "requestUsbPermission");
        usbManager.grantPermission(usbDevice);
    }

    /**
     * Runs on the main thread; skipped if the request ended between the post and now.
     */
    private void onUsbConnectSuccess() {
        FidoLogger.info("UsbExecutor", "onUsbConnectSuccess run,State:" + getState());
        if (isEnd()) {
            return;
        }
        ((Fido2ApiClient.UsbCallback) callback).onUsbReady();
    }
}
