/*
 * Frames byte commands into fixed 64-byte USB HID reports, sends them over an Android
 * UsbDeviceConnection and reassembles the reply. A caller must run init first: it obtains or
 * revalidates a channel id using an echoed 8-byte nonce. That id is held in a static field shared
 * by every instance, written into every outgoing report header and checked on the reports being
 * reassembled. exchange splits a command through wrapCommand and queues each report as a
 * UsbRequest. It then reads one report at a time and feeds the growing buffer to unwrapResponse
 * until a complete message comes back, passing keep-alive reports to the registered callback. The
 * ITransport methods wrap this: exec chooses the command tag from the first byte, and stop
 * releases the interface and closes the connection.
 */
package com.garletra.fido2.client.logical.transport.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.ITransport;
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeoutException;

public class HidTransport implements ITransport {
    private static final String TAG = "HidTransport";
    private static final int HID_BUFFER_SIZE = 64;
    private static final int SW1_DATA_AVAILABLE = 0x61;
    /**
     * All bits are set, so the int value is -1; while channel holds it, init allocates a new
     * channel instead of revalidating an old one.
     */
    private static final int CHANNEL_BROADCAST = 0xffffffff;

    /**
     * Set only by init(Context, IConnect); if only init() is used it stays null, and onKeepAlive
     * then does nothing.
     */
    private ITransport.IConnect callback;
    private UsbDeviceConnection connection;
    private UsbInterface dongleInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    /**
     * Passed to every requestWait, which takes milliseconds; each report sent or received gets its
     * own wait.
     */
    private int timeout;
    /**
     * A single report-sized scratch array that the write loop and the read loop of exchange both
     * reuse.
     */
    private final byte[] transferBuffer;
    /**
     * Because it is static, a channel obtained by one instance is reused by the next instance's
     * init, which checks it with reset instead of requesting a new one.
     */
    private static int channel = CHANNEL_BROADCAST;
    private final Random random;

    /**
     * Only stores the handles and allocates the scratch buffer; no USB traffic happens until init.
     */
    public HidTransport(UsbDeviceConnection connection, UsbInterface dongleInterface, UsbEndpoint in, UsbEndpoint out, int timeout) {
        this.connection = connection;
        this.dongleInterface = dongleInterface;
        this.in = in;
        this.out = out;
        this.timeout = timeout;
        this.transferBuffer = new byte[HID_BUFFER_SIZE];
        this.random = new Random();
    }

    public void init() throws IOException {
        Log.d(TAG, "Initializing channel");
        // A channel left from an earlier init is probed with reset; if the probe fails, the
        // channel is dropped and init recurses once, now taking the else branch to allocate a
        // fresh one.
        if (channel != CHANNEL_BROADCAST) {
            try {
                reset();
            } catch (IOException e) {
                channel = CHANNEL_BROADCAST;
                init();
                return;
            }
            FidoLogger.debug(TAG, "Old channel " + channel);
        } else {
            byte[] nonce = new byte[8];
            random.nextBytes(nonce);

            // The request must use the broadcast id, because wrapCommand writes the current
            // channel into each header and unwrapResponse expects the reply on that same channel.
            channel = CHANNEL_BROADCAST;
            byte[] data = exchange(TAG_INIT, nonce);
            // exchange returns only the payload, which must hold the 8-byte nonce echo followed by
            // a 4-byte channel id, so at least 12 bytes.
            if (data == null || data.length < 12) {
                throw new IOException("Invalid channel initialization");
            }
            byte[] nonceBack = new byte[8];
            System.arraycopy(data,0,nonceBack,0, 8);
            // A reply whose echo differs from the sent nonce is rejected before its channel id is
            // adopted.
            if (!Arrays.equals(nonce, nonceBack)) {
                throw new IOException("Invalid channel initialization");
            }
            // Bytes 8 to 11 of the payload become the channel id used in every later report.
            channel = ByteUtils.bytesToIntAt(data,8);
            Log.d(TAG, "New channel " + channel);
        }

    }
    /**
     * Sends an init request with a fresh nonce on the current channel and checks only the echo;
     * unlike the allocation path, it needs just 8 bytes and leaves channel unchanged.
     */
    public void reset() throws IOException {
        Log.d(TAG, "reset channel");
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        byte[] data = exchange(TAG_INIT, nonce);
        if (data == null || data.length < 8) {
            throw new IOException("Invalid channel initialization");
        }
        byte[] nonceBack = new byte[8];
        System.arraycopy(data,0,nonceBack,0, 8);
        if (!Arrays.equals(nonce, nonceBack)) {
            throw new IOException("Invalid channel initialization");
        }
        Log.d(TAG, "Reset success");
    }

    public byte[] exchange(byte[] command) throws IOException {
        return exchange(TAG_CBOR, command);
    }

    public byte[] exchange(byte tag, byte[] command) throws IOException {
        Log.d(TAG, "exchange all request:" + ByteUtils.toHex(command));
        // After wrapping, the length is a whole multiple of 64 (for example, 100 command bytes
        // become 128), so each pass of the loop below sends one full report.
        command = wrapCommand(tag, command, HID_BUFFER_SIZE);
        int off = 0;
        UsbRequest requestWrite = new UsbRequest();

        if(!requestWrite.initialize(connection, out)){
            FidoLogger.error(TAG, "initialize requestWrite failed");
            throw new IOException();
        }
        while (off != command.length) {
            // clen is an end offset, not a length; because the wrapped buffer is padded, off
            // advances by exactly 64 on each pass.
            int clen = off + (command.length - off > HID_BUFFER_SIZE ? HID_BUFFER_SIZE : command.length - off);
            System.arraycopy(command, off, transferBuffer, 0, clen - off);
            Log.d(TAG, "exchange part request:" + ByteUtils.toHex(transferBuffer));
            // Each queued transfer is a full 64-byte report. requestWait blocks until a request on
            // this connection completes, or the timeout passes.
            if(requestWrite.queue(ByteBuffer.wrap(transferBuffer), HID_BUFFER_SIZE)){
                try {
                    connection.requestWait(timeout);
                } catch (TimeoutException e) {
                    // On timeout the pending request is cancelled before it is closed, and the
                    // failure surfaces as an IOException wrapping the TimeoutException.
                    requestWrite.cancel();
                    requestWrite.close();
                    throw new IOException(e);
                }
            }else{
                requestWrite.close();
                throw new IOException();
            }
            off = clen;
        }


        // Holds one report; it is cleared before each queue and rewound afterwards so that all 64
        // received bytes can be copied out.
        ByteBuffer packets = ByteBuffer.allocate(HID_BUFFER_SIZE);
        UsbRequest requestRead = new UsbRequest();
        if(!requestRead.initialize(connection, in)){
            FidoLogger.error(TAG, "initialize requestRead failed");
            requestRead.close();
            requestWrite.close();
            throw new IOException();
        }
        // The outer loop restarts with an empty buffer after a keep-alive, so that report is
        // discarded and reading continues for the real reply.
        while (true) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // Read until we have received enough fragments
            while (true) {
                byte[] data;
                try {
                    // The whole accumulated buffer is parsed again each time; null means more
                    // reports are needed, and on the first pass the empty buffer yields null,
                    // which triggers the first read.
                    data = unwrapResponse(tag, response.toByteArray(), HID_BUFFER_SIZE);
                } catch (IOException e) {
                    requestWrite.close();
                    requestRead.close();
                    throw e;
                }
                if (data != null) {
                    response.close();
                    // After a keep-alive, the break below leaves the inner loop, and the outer
                    // loop starts a new buffer.
                    if (data[0] == TAG_KEEYLIVE) {
                        FidoLogger.debug(TAG, "tag keep alive");
                        onKeepAlive();

                    } else if (data[0] == TAG_ERROR) {
                        FidoLogger.debug(TAG, "tag error");
                        // For an error, unwrapResponse returns four bytes (tag, two length bytes,
                        // first payload byte), so only index 3 is returned, as a one-byte result.
                        byte[] out = new byte[1];
                        System.arraycopy(data, 3, out, 0, 1);
                        Log.d(TAG, "exchange all receive:" + ByteUtils.toHex(out));
                        requestWrite.close();
                        requestRead.close();
                        return out;
                    } else if (data[0] == TAG_CBOR || data[0] == TAG_MSG || data[0] == TAG_PING || data[0] == TAG_INIT || data[0] == TAG_LOCK || data[0] == TAG_WINK){
                        FidoLogger.debug(TAG, "tag :" + String.format("%x",data[0]));
                        // This is the length that unwrapResponse re-encoded, masked to 0..65535;
                        // the check below keeps the copy inside data.
                        int len = ByteUtils.readShort(data, 1) & 0xFFFF;
                        if (len > data.length - 3) {
                            requestWrite.close();
                            requestRead.close();
                            throw new IOException("Invalid length");
                        }
                        byte[] out = new byte[len];
                        System.arraycopy(data, 3, out, 0, len);
                        Log.d(TAG, "exchange all receive:" + ByteUtils.toHex(out));
                        requestWrite.close();
                        requestRead.close();
                        return out;
                    }
                    break;
                }
                ((Buffer) packets).clear();
                if(requestRead.queue(packets, HID_BUFFER_SIZE)){
                    try {
                        connection.requestWait(timeout);
                    } catch (TimeoutException e) {
                        requestRead.cancel();
                        requestRead.close();
                        requestWrite.close();
                        throw new IOException(e);
                    }
                }else{
                    requestRead.close();
                    requestWrite.close();
                    throw new IOException();
                }
                ((Buffer) packets).rewind();
                packets.get(transferBuffer, 0, HID_BUFFER_SIZE);
                Log.d(TAG, "exchange part receive:" + ByteUtils.toHex(transferBuffer));
                // Whole reports are appended, padding included, so the buffer grows by 64 on each
                // read; unwrapResponse stops at the declared length.
                response.write(transferBuffer,0,HID_BUFFER_SIZE);
            }
        }
    }

    public void close() throws IOException {
        FidoLogger.debug(TAG, "close");
        if (connection != null) {
            FidoLogger.debug(TAG, "close real");
            // The interface is released before the connection that owns it is closed.
            connection.releaseInterface(dongleInterface);
            connection.close();
        }
    }

    /**
     * The first report holds the channel, the tag, a 2-byte length and up to packetSize-7 bytes.
     * Each continuation holds the channel, a sequence byte counting from 0 and up to packetSize-5
     * bytes. The tail is zero-padded to a whole report. For 100 bytes at 64, report one holds 57
     * bytes and report two holds 43 bytes after its 5-byte header, which makes 48; 16 padding
     * bytes follow, giving 128 in all.
     */
    public byte[] wrapCommand(byte tag, byte[] command, int packetSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int seq = 0;
        int off = 0;

        out.write(ByteUtils.intToBytesBigEndian(channel));
        out.write(tag);
        // A null or empty command is sent as one packet with a zero length field and zero
        // padding.
        if (command != null && command.length > 0) {
            out.write(ByteUtils.shortToBytes((short)command.length));
            int clen = command.length > (packetSize - 7) ? (packetSize - 7) : command.length;
            out.write(command, off, clen);
            off += clen;
            while (off != command.length) {
                out.write(ByteUtils.intToBytesBigEndian(channel));
                // ByteArrayOutputStream.write(int) writes only the low byte, so the sequence value
                // wraps after 255.
                out.write(seq++);
                clen = (command.length - off) > (packetSize - 5) ? (packetSize - 5) : command.length - off;
                out.write(command, off, clen);
                off += clen;
            }

            if (out.size() % packetSize != 0) {
                byte[] padding = new byte[packetSize - out.size() % packetSize];
                out.write(padding, 0, padding.length);
            }

        } else {
            out.write(ByteUtils.shortToBytes((short) 0));
            // The result is 7 header bytes plus 57 zeros; wink sends exactly this, because it
            // passes a null command.
            out.write(new byte[packetSize - 7], 0, packetSize - 7);
        }

        return out.toByteArray();
    }

    /**
     * Returns tag, 2-byte length and payload, or null while the data is still too short. It throws
     * when a channel or sequence does not match, or when the tag is neither the requested one,
     * error nor keep-alive.
     */
    public byte[] unwrapResponse(byte tag, byte[] data, int packetSize) throws IOException {
       FidoLogger.debug(TAG,"unwrapResponse:"+ByteUtils.toHex(data));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int seq = 0;
        int off = 0;

        // Fewer than 7 bytes cannot hold a first-report header, so the caller reads another
        // report.
        if (data == null || data.length < 7) {
            return null;
        }
        int readChannel = ByteUtils.bytesToIntAt(data,off);
        if (readChannel != channel) {
            FidoLogger.debug(TAG,"unwrapResponse failed! readChannel:"+readChannel+" cacheChannel:"+channel);
            throw new IOException("Invalid channel");
        }
        off += 4;
        if (data[off] != tag) {
            // For error and keep-alive, the tag and the three bytes after it are returned; if
            // those bytes have not arrived yet, null asks for more.
            if ((data[off] == TAG_ERROR || data[off] == TAG_KEEYLIVE) && data.length < off + 4) {
                return null;
            }
            if (data[off] == TAG_ERROR) {
                FidoLogger.error(TAG, "error in parse");
                out.write(data, off, 4);
                return out.toByteArray();
            }else if(data[off] == TAG_KEEYLIVE){
                FidoLogger.error(TAG, "keep alive response");
                out.write(data, off, 4);
                return out.toByteArray();
            }
            throw new IOException("Invalid command");
        }
        off++;
        out.write(tag);

        int len = ByteUtils.readShort(data,off) & 0xFFFF;
        // For example, a declared length of 100 with only one 64-byte report gives 64 < 107, so
        // null is returned until the second report arrives.
        if (data.length < len + 7) {
            return null;
        }
        off+=2;
        byte[] lengthBytes = new byte[2];
        ByteUtils.writeShort(lengthBytes,(short)0,(short)len);
        out.write(lengthBytes);
        // Up to 57 payload bytes, at a packet size of 64, sit in the first report.
        int clen = len > packetSize - 7 ? packetSize - 7 : len;
        out.write(data, off, clen);
        off += clen;
        // out.size() minus the 3 header bytes counts the payload gathered so far. With 100 bytes
        // in 128, report one gives 57; then off is 64, channel and sequence 0 match, 43 more bytes
        // are copied, and 100 is reached.
        while (out.size() - 3 != len) {
            // Running out exactly at a report boundary means the next report has not arrived yet.
            if (off == data.length) {
                return null;
            }
            int receivedChannel = ByteUtils.bytesToIntAt(data, off);
            off+=4;
            if (receivedChannel != channel) {
                FidoLogger.debug(TAG,"channel check failed , readChannel:"+receivedChannel+" channel:"+channel);
                throw new IOException("Invalid channel");
            }
            // Sequence numbers start at 0 on the first continuation and must rise by one on each
            // report.
            if (data[off++] != seq) {
                FidoLogger.debug(TAG,"index check failed , offset:"+(off-1)+" index:"+ seq);
                throw new IOException("Invalid sequence");
            }
            clen = (len - (out.size() - 3)) > packetSize -5 ? packetSize - 5: len - (out.size() - 3);
            if (clen > data.length - off) {
                return null;
            }
            out.write(data, off, clen);
            off += clen;
            ++seq;
        }
        return out.toByteArray();
    }

    /**
     * The callback is only notified, with null; no report content is passed on.
     */
    private void onKeepAlive() {
        if (callback != null) {
            callback.onKeeplive(null);
        }
    }

    /**
     * The callback is stored before channel setup, so keep-alives that arrive during init can
     * reach it; any IOException becomes AkException code 11.
     */
    @Override
    public void init(Context context, ITransport.IConnect connect) throws AkException {
        callback = connect;
        try {
            init();
        } catch (IOException e) {
            e.printStackTrace();
            throw new AkException((short) 11);
        }
    }

    @Override
    public byte[] exec(String requestId,byte[] cApdu) throws AkException {
        FidoLogger.debug(TAG, "exec start");
        byte[] result = null;
        try {
            if (cApdu != null && cApdu.length > 0) {
                if (cApdu[0x00] == 0x00) {
                    // When the second byte is 0x01 or 0x02, a wink request goes out first; its
                    // failures are only logged and do not stop exec.
                    if (cApdu.length > 1 && (cApdu[1] == 0x01 || cApdu[1] == 0x02)) {
                        wink();
                    }
                    result = exchange(TAG_MSG, cApdu);
                } else {
                    result = exchange(TAG_CBOR, cApdu);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Every transport failure is reported with the same code 11 that init uses.
            throw new AkException((short) 11);
        }
        return result;
    }


    /**
     * The endpoints are cleared before the connection is closed; an IOException from close is
     * printed and swallowed.
     */
    @Override
    public void stop() throws AkException {
        in = null;
        out = null;
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the one-byte payload 0x0a with the lock tag; as in wink, any exception is logged and
     * swallowed.
     */
    private void lock(){
        byte[] cmd = new byte[1];
        byte[] result;
        FidoLogger.debug(TAG, "lock");
        cmd[0] = 0xa;
        try {
            result = exchange(TAG_LOCK, cmd);
            FidoLogger.debug(TAG, "lock result:"+ ByteUtils.toHex(result));
        } catch (Exception e) {
            e.printStackTrace();
            FidoLogger.debugWithCause(TAG, "lock result failed", e);
        }
    }

    private void wink() {
        FidoLogger.debug(TAG, "wink");
        byte[] result;
        try {
            // A null command makes wrapCommand send a single zero-length report.
            result = exchange(TAG_WINK, null);
            FidoLogger.debug(TAG, "wink result:"+ ByteUtils.toHex(result));
        } catch (Exception e) {
            e.printStackTrace();
            FidoLogger.debugWithCause(TAG, "wink result failed", e);
        }
    }

    /**
     * Subtracting 0x100 brings each tag into the signed byte range, so the constant compiles
     * without a cast and equals the raw byte read from a report; for example, 0x84 - 0x100 is
     * -124.
     */
    public static final byte TAG_LOCK = 0x84 - 0x100;
    public static final byte TAG_MSG = 0x83 - 0x100;
    public static final byte TAG_PING =  0x81- 0x100;
    public static final byte TAG_KEEYLIVE =  0xbb - 0x100;
    public static final byte TAG_ERROR =  0xbf - 0x100;
    public static final byte TAG_INIT =  0x86 - 0x100;
    public static final byte TAG_CBOR =  0x90 - 0x100;
    public static final byte TAG_WINK =  0x88 - 0x100;
}
