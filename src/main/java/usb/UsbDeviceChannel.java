package usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import app.util.ByteUtils;
import app.util.FidoLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * CTAPHID transport to a USB HID security key: 64-byte reports, a channel allocated by INIT, CBOR
 * frames for CTAP2 and MSG frames for U2F APDUs (framing as in the older client's HidTransport).
 * Reports go out by bulkTransfer on the OUT endpoint and come in through a UsbRequest queued on
 * the IN endpoint. init must run before exec.
 */
public class UsbDeviceChannel extends Transport {
    private static final String TAG = "UsbDeviceChannel";
    public static final int HID_BUFFER_SIZE = 64;
    public static final int CHANNEL_BROADCAST = 0xffffffff;
    public static final byte TAG_MSG = (byte) 0x83;
    public static final byte TAG_INIT = (byte) 0x86;
    public static final byte TAG_CBOR = (byte) 0x90;
    public static final byte TAG_KEEPALIVE = (byte) 0xbb;
    public static final byte TAG_ERROR = (byte) 0xbf;
    private static final int TIMEOUT = 5000;

    public final UsbDeviceConnection connection;
    public final UsbInterface hidInterface;
    public final UsbEndpoint in;
    public final UsbEndpoint out;
    public UsbRequest reader;
    public int channel = CHANNEL_BROADCAST;

    public UsbDeviceChannel(UsbDeviceConnection connection, UsbInterface hidInterface, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.hidInterface = hidInterface;
        this.in = in;
        this.out = out;
    }

    @Override
    public void init(Context context) throws AkException {
        try {
            // The read request is set up before the first report goes out, so no answer is lost.
            reader = new UsbRequest();
            if (!reader.initialize(connection, in)) {
                throw new IOException("initialize reader failed");
            }
            byte[] nonce = new byte[8];
            new SecureRandom().nextBytes(nonce);
            // The INIT reply echoes the nonce, then gives the 4-byte channel id.
            byte[] data = exchange(TAG_INIT, nonce);
            if (data.length < 12 || !Arrays.equals(nonce, Arrays.copyOf(data, 8))) {
                throw new IOException("Invalid channel initialization");
            }
            channel = ByteUtils.bytesToIntAt(data, 8);
            FidoLogger.debug(TAG, "channel " + channel);
        } catch (IOException e) {
            FidoLogger.errorWithCause(TAG, "init IOException", e);
            throw new AkException((byte) 0x0B);
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * A command starting with 0x00 is a U2F APDU and goes as MSG, its reply keeping the status
     * word; anything else goes as CBOR. An ERROR frame gives its one-byte code.
     */
    @Override
    public byte[] exec(byte cmd, Request request) throws AkException, CborException {
        byte[] frame = Command.combine(cmd, request == null ? null : request.encode());
        try {
            return exchange(frame[0] == 0x00 ? TAG_MSG : TAG_CBOR, frame);
        } catch (IOException e) {
            FidoLogger.errorWithCause(TAG, "exec IOException", e);
            throw new AkException((byte) 0x0B);
        }
    }

    public final byte[] exchange(byte tag, byte[] payload) throws IOException {
        byte[] packets = wrapCommand(tag, payload);
        for (int off = 0; off < packets.length; off += HID_BUFFER_SIZE) {
            if (connection.bulkTransfer(out, packets, off, HID_BUFFER_SIZE, TIMEOUT) < 0) {
                throw new IOException("write failed");
            }
        }
        while (true) {
            byte[] report = readReport();
            if (ByteUtils.bytesToIntAt(report, 0) != channel) {
                throw new IOException("Invalid channel");
            }
            if (report[4] == TAG_KEEPALIVE) {
                FidoLogger.debug(TAG, "keep alive");
                continue;
            }
            if (report[4] == TAG_ERROR) {
                return new byte[]{report[7]};
            }
            if (report[4] != tag) {
                throw new IOException("Invalid command");
            }
            int len = ByteUtils.readShort(report, 5) & 0xFFFF;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.write(report, 7, Math.min(len, HID_BUFFER_SIZE - 7));
            for (int seq = 0; response.size() < len; seq++) {
                report = readReport();
                if (ByteUtils.bytesToIntAt(report, 0) != channel || report[4] != seq) {
                    throw new IOException("Invalid sequence");
                }
                response.write(report, 5, Math.min(len - response.size(), HID_BUFFER_SIZE - 5));
            }
            return response.toByteArray();
        }
    }

    public final byte[] readReport() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(HID_BUFFER_SIZE);
        if (!reader.queue(buffer, HID_BUFFER_SIZE) || connection.requestWait() == null) {
            throw new IOException("read failed");
        }
        return buffer.array();
    }

    /**
     * An initialization packet carries channel, tag, 2-byte length and 57 payload bytes; each
     * continuation packet carries channel, sequence byte and 59 more. The last one is zero-padded.
     */
    public final byte[] wrapCommand(byte tag, byte[] command) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        packets.write(ByteUtils.intToBytesBigEndian(channel), 0, 4);
        packets.write(tag);
        packets.write(ByteUtils.shortToBytes((short) command.length), 0, 2);
        int off = Math.min(command.length, HID_BUFFER_SIZE - 7);
        packets.write(command, 0, off);
        for (int seq = 0; off < command.length; seq++) {
            packets.write(ByteUtils.intToBytesBigEndian(channel), 0, 4);
            packets.write(seq);
            int clen = Math.min(command.length - off, HID_BUFFER_SIZE - 5);
            packets.write(command, off, clen);
            off += clen;
        }
        if (packets.size() % HID_BUFFER_SIZE != 0) {
            packets.write(new byte[HID_BUFFER_SIZE - packets.size() % HID_BUFFER_SIZE], 0, HID_BUFFER_SIZE - packets.size() % HID_BUFFER_SIZE);
        }
        return packets.toByteArray();
    }

    @Override
    public Attachment getAuthenticatorAttachment() {
        return Attachment.CROSS_PLATFORM;
    }

    @Override
    public AuthenticatorTransport[] getTransports() {
        return new AuthenticatorTransport[]{AuthenticatorTransport.USB};
    }

    /**
     * Any close error is swallowed, so stop never throws.
     */
    public void stop() {
        FidoLogger.info(TAG, "stop()");
        try {
            if (reader != null) {
                reader.close();
            }
            connection.releaseInterface(hidInterface);
            connection.close();
        } catch (Exception e) {
        }
    }
}
