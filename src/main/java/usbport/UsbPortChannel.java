package usbport;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import usb.UsbDeviceChannel;

/**
 * CTAPHID channel on the HID interface of a composite USB device (device class 0, the class given
 * per interface), as opened by UsbChannelFactory.
 */
public class UsbPortChannel extends UsbDeviceChannel {

    public UsbPortChannel(UsbDeviceConnection connection, UsbInterface hidInterface, UsbEndpoint in, UsbEndpoint out) {
        super(connection, hidInterface, in, out);
    }

    @Override
    public String getTAG() {
        return "UsbPortChannel";
    }
}
