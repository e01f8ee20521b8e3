/*
 * Holds the command bytes sent to the authenticator and builds request frames from them. The short
 * combine overloads put a command code, and optionally a subcode, in front of a payload. The
 * five-argument overload builds a longer frame: the tag and pin bytes, then a length-prefixed
 * pinPack, then the tag again and the code, then any data.
 */
package com.garletra.fido2.param.authenticator;

import java.nio.ByteBuffer;

import app.util.ByteUtils;
import app.util.FidoLogger;

public class Command {

    public static final byte COMMAND_MAKE_CREDENTIAL = (byte) 0x01;
    public static final byte COMMAND_GET_ASSERTION = (byte) 0x02;
    public static final byte COMMAND_CANCEL = (byte) 0x03;
    public static final byte COMMAND_GET_INFO = (byte) 0x04;
    public static final byte COMMAND_RESET = (byte) 0x07;
    public static final byte COMMAND_GET_NEXT_ASSERTION = (byte) 0x08;
    public static final byte COMMAND_PRE_MAKE_CREDENTIAL = 0x78;
    public static final byte COMMAND_PRE_ASSERTION = 0x79;
    public static final byte COMMAND_PASSKEY_IMPORT = 0x50;
    public static final byte COMMAND_PASSKEY_EXPORT = 0x51;
    public static final byte COMMAND_GET_CREDENTIAL = 0x60;
    public static final byte COMMAND_DELETE_CREDENTIAL = 0x61;
    public static final byte COMMAND_GET_NEXT_CREDENTIAL = 0x71;
    public static final byte COMMAND_CLIENT_PIN = (byte) 0x06;
    /**
     * Bounds of the vendor range; the custom single-byte codes from 0x50 to 0x79 above lie inside
     * it. As a Java byte, 0xBF is negative, so signed comparisons against this bound need care.
     */
    public static final byte COMMAND_VENDOR_FIRST = (byte) 0x40;
    public static final byte COMMAND_VENDOR_LAST = (byte) 0xBF;

    public static final byte COMMAND_GET_SING = (byte) 0x70;
    /**
     * Fixed multi-byte frames that are sent as they are, not assembled with combine.
     */
    public static final byte[] COMMAND_MAKE_PASSWORD_CREDENTIAL = new byte[]{0x7f, 0x0, 0x0, 0x7, 0x7f, 0x0};
    public static final byte[] COMMAND_GET_PASSWORD_ASSERTION = new byte[]{0x7f, 0x0, 0x0, 0x8, 0x7f, 0x0};

    /**
     * Two-byte frame of code then subcode, with no payload.
     */
    public static byte[] combine(byte code, byte subcode) {
        return new byte[]{code, subcode};
    }

    /**
     * A null or empty payload yields only the code byte; otherwise, for example, code 0x01 with a
     * 32-byte payload gives a 33-byte frame starting with 0x01.
     */
    public static byte[] combine(byte code, byte[] data) {
        if (data == null || data.length == 0) {
            return new byte[] { code };
        }
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 1);
        buffer.put(code);
        buffer.put(data);
        return buffer.array();
    }

    /**
     * Same as the previous overload with the subcode second, so the frame is two bytes longer than
     * the payload; a non-empty payload is also logged in hex at debug level.
     */
    public static byte[] combine(byte code, byte subcode, byte[] data) {
        if (data == null || data.length == 0) {
            return new byte[] { code, subcode };
        }
        FidoLogger.debug("FINGER", "data length: " + data.length + "\n" + ByteUtils.toHex(data));
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 2);
        buffer.put(code);
        buffer.put(subcode);
        buffer.put(data);
        return buffer.array();
    }

    // Layout: tag, pin, 4-byte length of pinPack, pinPack, tag, code, then optional data
    public static byte[] combine(byte tag, byte[] pin, byte[] pinPack, byte code, byte[] data) {
        int pinPackLen = pinPack.length;
        if (data == null || data.length == 0) {
            ByteBuffer buffer = ByteBuffer.allocate(pinPackLen + 4 + pin.length + 3);
            buffer.put(tag);
            buffer.put(pin);
            // Per the layout comment above, the pinPack length takes four big-endian bytes; for
            // example, 16 becomes 00 00 00 10.
            buffer.put(ByteUtils.intToBytesBigEndian(pinPackLen));
            buffer.put(pinPack);
            buffer.put(tag);
            buffer.put(code);
            return buffer.array();
        }
        FidoLogger.debug("PWD", "data length: " + data.length);
        ByteBuffer buffer = ByteBuffer.allocate(pinPackLen + 4 + pin.length + 3 + data.length);
        buffer.put(tag);
        buffer.put(pin);
        buffer.put(ByteUtils.intToBytesBigEndian(pinPackLen));
        buffer.put(pinPack);
        buffer.put(tag);
        buffer.put(code);
        buffer.put(data);
        return buffer.array();
    }
}
