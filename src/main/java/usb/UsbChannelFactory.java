package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.util.FidoLogger;

import usbport.UsbPortChannel;

/**
 * Opens a CTAPHID channel on an attached security key: the first HID interface with an interrupt
 * IN and OUT endpoint is claimed. A key that is a HID device as a whole gets a UsbDeviceChannel;
 * one whose HID function is an interface of a composite device (device class 0) gets a
 * UsbPortChannel. Returns null when no such interface exists or the device cannot be opened.
 */
public class UsbChannelFactory {

    public static UsbDeviceChannel open(UsbManager usbManager, UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface hidInterface = usbDevice.getInterface(i);
            if (hidInterface.getInterfaceClass() != UsbConstants.USB_CLASS_HID) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < hidInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = hidInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in == null || out == null) {
                continue;
            }
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                FidoLogger.error("UsbChannelFactory", "openDevice failed");
                return null;
            }
            if (!connection.claimInterface(hidInterface, true)) {
                FidoLogger.error("UsbChannelFactory", "claimInterface failed");
                connection.close();
                return null;
            }
            return usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE ? new UsbPortChannel(connection, hidInterface, in, out)
                    : new UsbDeviceChannel(connection, hidInterface, in, out);
        }
        FidoLogger.error("UsbChannelFactory", "no HID interface");
        return null;
    }
}
