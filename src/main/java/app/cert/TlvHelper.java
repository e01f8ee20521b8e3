/*
 * Reads one tag-length header from a ByteBuffer in the caller's byte order, and signals bad input
 * with tag 0, length -1 rather than by throwing.
 */
package app.cert;

import java.nio.ByteBuffer;

import app.util.FidoLogger;

public abstract class TlvHelper {

    public static class TlvHeader {
        public final short tag;
        public final short length;

        public TlvHeader() {
            this.tag = 0;
            this.length = -1;
        }

        public TlvHeader(short tag, short length) {
            this.tag = tag;
            this.length = length;
        }

        public short getLength() {
            return length;
        }

        public short getTag() {
            return tag;
        }
    }

    public static TlvHeader readHeader(ByteBuffer tlv) {
        // Fewer than four bytes cannot hold two shorts; nothing is consumed here.
        if (tlv.remaining() < 4) {
            FidoLogger.error("TlvHelper", "Invalid TLV: size < 4");
            return new TlvHeader();
        }

        TlvHeader header = new TlvHeader(tlv.getShort(), tlv.getShort());
        FidoLogger.info("TlvHelper", "TAG:  " + String.format("%04X", header.getTag() & 0x0000FFFF)
                + "  LENGTH: " + String.format("%04X", header.getLength() & 0x0000FFFF)
        );

        // Lengths are signed shorts, so values above 0x7FFF read as negative and fail, and the
        // four header bytes stay consumed on this failure.
        if (header.getLength() < 0 || header.getLength() > tlv.remaining()) {
            FidoLogger.error("TlvHelper", "Invalid TLV: size too large.");
            return new TlvHeader();
        }
        return header;
    }
}
