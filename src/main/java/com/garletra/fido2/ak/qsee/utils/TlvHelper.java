/*
 * Reads the four-byte header of a TLV record from a ByteBuffer: a 16-bit tag, then a 16-bit
 * length, in the buffer's byte order. It checks that the value fits in the bytes that remain. On
 * failure it logs the problem and returns a TagLength whose length is -1.
 */
package com.garletra.fido2.ak.qsee.utils;

import app.util.FidoLogger;

import java.nio.ByteBuffer;

public class TlvHelper {
    private static final String TAG = "TlvHelper";

    public static class TagLength
    {
        private final short tag;
        private final short length;

        public TagLength()
        {
            this.tag = 0;
            // A length of -1 marks an invalid header, because the check in readTagAndLength never
            // lets a valid length be negative.
            this.length = -1;
        }

        public TagLength(short tag, short length)
        {
            this.tag = tag;
            this.length = length;
        }

        public short Tag()
        {
            return tag;
        }

        public short Length()
        {
            return length;
        }
    }

    public static TagLength readTagAndLength(ByteBuffer buffer)
    {

        if (buffer.remaining() < 4)
        {
            FidoLogger.error(TAG, "Invalid TLV: size < 4");
            return new TagLength();
        }

        TagLength ret = new TagLength(buffer.getShort(), buffer.getShort());

        FidoLogger.info(TAG, "TAG:  " +String.format("%04X", ret.Tag() & 0xFFFF) + "  LENGTH: " + String.format("%04X", ret.Length() & 0xFFFF));

        // Length is a signed short, so a length of 0x8000 or more reads as negative and is
        // rejected. When this rejects a header, the buffer position has already moved past the
        // four header bytes.
        if (ret.Length() < 0 || ret.Length() > buffer.remaining())
        {
            FidoLogger.error(TAG, "Invalid TLV: size too large.");
            return new TagLength();
        }

        return ret;
    }
}
