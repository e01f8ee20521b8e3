/*
 * Runs command exchanges with an NFC tag over an IsoDep connection. The constructor sets a
 * timeout, connects and sends SELECT_APDU once, so a helper is ready as soon as it exists. FIDO
 * requests go through sendChunked, which frames them with splitRequest into pieces of at most 255
 * data bytes, while U2F requests go unframed through transceiveChain. Both paths keep sending
 * GET_RESPONSE_APDU while the status word's high byte is 0x61 or 0x91. Both read the status word
 * from the last two bytes of each response.
 */
package nfc;

import android.nfc.tech.IsoDep;

import app.util.ByteUtils;
import app.util.FidoLogger;
import com.garletra.fido2.client.logical.transport.nfc.APDUError;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IsoDepHelper {
    public static final byte[] SELECT_APDU = new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xa0, 0x00, 0x00, 0x06, 0x47, 0x2f, 0x00, 0x01};

    //response apdu
    public static final byte[] GET_RESPONSE_APDU = {0X00, (byte) 0xc0, 0x00, 0x00};

    /**
     * Opened by the constructor and used for every exchange here; NfcTransport.stop closes this
     * same instance.
     */
    public final IsoDep isoDep;

    public IsoDepHelper(IsoDep isoDep) throws IOException {
        this.isoDep = isoDep;
        // IsoDep takes the timeout in milliseconds and it is set before connect, so each later
        // transceive waits at most five seconds.
        isoDep.setTimeout(5000);
        this.isoDep.connect();
        // Only an APDUError from the select is swallowed; an IOException from connect or from the
        // select still propagates to the caller.
        try {
            //select
            this.transceiveChecked(SELECT_APDU);
        } catch (APDUError e) {
            FidoLogger.error("IsoDepHelper", "select failed,go on");
        }
    }

    /**
     * Appends the first secondSize bytes of second to a copy of first. Callers pass length minus 2
     * to drop the status word, e.g. a 10-byte response with secondSize 8 adds only its 8 data
     * bytes.
     */
    public static byte[] concat(byte[] first, byte[] second, int secondSize) {
        byte[] result = Arrays.copyOf(first, first.length + secondSize);
        System.arraycopy(second, 0, result, first.length, secondSize);
        return result;
    }

    /**
     * Wraps input in frames of a 5-byte header (first byte, 0x10, 0x00, 0x00, data length), the
     * data, and a trailing 0xff. Input of 255 bytes or fewer, empty input included, gives one
     * frame starting 0x80. Longer input is cut into 255-byte pieces, and at least one frame is
     * always returned.
     */
    public static List splitRequest(byte[] input) {
        FidoLogger.debug("IsoDepHelper", "splitRequest start");
        List chunkList = new ArrayList();
        int chunkSize = 0xff;
        if (input.length > chunkSize) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(input);
            // Ceiling division: 600 bytes gives (600 + 254) / 255 = 3 chunks of 255, 255 and 90
            // bytes, i.e. frames of 261, 261 and 96 bytes.
            int chunkCount = (input.length + (chunkSize - 1)) / chunkSize;
            for (int i = 0; i < chunkCount; i++) {
                int bytesInCurrentChunk;
                if (byteBuffer.remaining() > chunkSize) {
                    bytesInCurrentChunk = chunkSize;
                } else {
                    bytesInCurrentChunk = byteBuffer.remaining();
                }
                // The last frame starts with 0x80 and every earlier one with 0x90.
                int cla = i == (chunkCount - 1) ? 0x80 : 0x90;
                byte[] chunk = new byte[6 + bytesInCurrentChunk];
                chunk[0] = (byte) cla;
                chunk[1] = (byte) 0x10;
                chunk[2] = 0x00;
                chunk[3] = 0x00;
                // A chunk holds at most 255 bytes, so its length always fits in this one byte.
                chunk[4] = (byte) bytesInCurrentChunk;
                byteBuffer.get(chunk, 5, bytesInCurrentChunk);
                chunk[5 + bytesInCurrentChunk] = (byte) 0xff;
                chunkList.add(chunk);
            }
        } else {
            byte[] chunk = new byte[6 + input.length];
            chunk[0] = (byte) 0x80;
            chunk[1] = (byte) 0x10;
            chunk[2] = 0x00;
            chunk[3] = 0x00;
            chunk[4] = (byte) input.length;
            System.arraycopy(input, 0, chunk, 5, input.length);
            chunk[5 + input.length] = (byte) 0xff;
            chunkList.add(chunk);
        }
        Iterator iter = chunkList.iterator();
        while (iter.hasNext()) {
            FidoLogger.debug("IsoDepHelper", "splitRequest result:" + ByteUtils.toHex((byte[]) iter.next()));
        }
        return chunkList;
    }

    /**
     * The result is the data of the final frame's answers without status bytes; any final status
     * other than 0x9000 arrives as an APDUError from sendChunked.
     */
    public byte[] execFido(byte[] input) throws APDUError, IOException {
        FidoLogger.debug("IsoDepHelper", "exec FIDO re_quest:" + ByteUtils.toHex(input));
        byte[] res = this.sendChunked(input);
        FidoLogger.debug("IsoDepHelper", "exec FIDO response:" + ByteUtils.toHex(res));
        return res;
    }

    /**
     * The status is never checked here: the returned bytes end with the final two status bytes,
     * and the caller must inspect them.
     */
    public byte[] execU2f(byte[] input) throws IOException {
        FidoLogger.debug("IsoDepHelper", "exec u2f re_quest:" + ByteUtils.toHex(input));
        byte[] response = this.transceiveChain(input);
        FidoLogger.debug("IsoDepHelper", "exec u2f response:" + ByteUtils.toHex(response));
        return response;
    }

    /**
     * Returns data only when the final status is exactly 0x9000. A null or under-two-byte result
     * is reported as APDUError 0x6D00, which NfcTransport.exec turns into the one-byte answer {1}.
     */
    public final byte[] transceiveChecked(byte[] input) throws APDUError, IOException {
        byte[] result = transceiveChain(input);
        if (result == null || result.length < 2)
            throw new APDUError(0x6D00);

        int sw1 = result[result.length - 2] & 0xff;
        int sw2 = result[result.length - 1] & 0xff;
        int status = (sw1 << 8) | sw2;

        if ((status ^ 0x9000) == 0) {
            // Strips the status word so callers get data only.
            result = Arrays.copyOf(result, result.length - 2);
            return result;
        } else {
            throw new APDUError(status);
        }
    }

    // Sends the APDU and keeps fetching the remaining data while the card reports more (0x61xx / 0x91xx)
    public final byte[] transceiveChain(byte[] input) throws IOException {
        // Data from every round is collected without its status bytes: a 202-byte answer ending
        // 0x61 0x20, then a 34-byte answer ending 0x90 0x00, give 232 data bytes followed by the
        // last status.
        byte[] output = new byte[0];
        byte[] toSend = input;
        int status;
        byte[] response;
        while (true) {
            response = this.isoDep.transceive(toSend);
            FidoLogger.debug("IsoDepHelper", "REQ:" + ByteUtils.toHex(toSend));
            FidoLogger.debug("IsoDepHelper", "RESP:" + ByteUtils.toHex(response));
            int sw1 = response[response.length - 2] & 0xff;
            int sw2 = response[response.length - 1] & 0xff;
            status = (sw1 << 8) | sw2;
            output = concat(output, response, response.length - 2);
            // Masking keeps only the high byte, so any 0x61xx or 0x91xx continues the loop; the
            // low byte is ignored and GET_RESPONSE_APDU is sent unchanged.
            if ((status & 0xff00) == 0x9100 || (status & 0xff00) == 0x6100) {
                toSend = GET_RESPONSE_APDU;
            } else {
                break;
            }
        }

        // Only the final status word is re-appended, so transceiveChecked and U2F callers can read
        // it from the tail.
        return concat(output, ByteUtils.shortToBytes((short) status), 2);

    }

    /**
     * Sends the frames from splitRequest in order. Earlier frames only have their status checked
     * and their answer data is dropped. The last frame is followed with GET_RESPONSE_APDU the same
     * way as in transceiveChain, and only its data is returned.
     */
    public final byte[] sendChunked(byte[] input) throws APDUError, IOException {
        List toSendList = splitRequest(input);
        byte[] output = new byte[0];
        byte[] response;
        // This start value is always overwritten, because splitRequest returns at least one frame.
        int status = 0x9100;
        for (int i = 0; i < toSendList.size(); i++) {
            FidoLogger.debug("IsoDepHelper", "send list last one");
            byte[] toSend = (byte[]) toSendList.get(i);
            if (i != toSendList.size() - 1) {
                FidoLogger.debug("IsoDepHelper", "send list index:" + i);
                response = this.isoDep.transceive(toSend);
                FidoLogger.debug("IsoDepHelper", "REQ:" + ByteUtils.toHex(toSend));
                FidoLogger.debug("IsoDepHelper", "RESP:" + ByteUtils.toHex(response));
                int sw1 = response[response.length - 2] & 0xff;
                int sw2 = response[response.length - 1] & 0xff;
                status = (sw1 << 8) | sw2;
                // An earlier frame passes on any status whose high byte is 0x90. Anything else
                // stops sending, skips the remaining frames including the last, and the check
                // below throws with that status.
                if ((status & 0xff00) != 0x9000) {
                    break;
                }
            } else {
                do {
                    response = this.isoDep.transceive(toSend);
                    FidoLogger.debug("IsoDepHelper", "REQ:" + ByteUtils.toHex(toSend));
                    FidoLogger.debug("IsoDepHelper", "RESP:" + ByteUtils.toHex(response));
                    int sw1 = response[response.length - 2] & 255;
                    int sw2 = response[response.length - 1] & 255;
                    status = sw1 << 8 | sw2;
                    output = concat(output, response, response.length - 2);
                    toSend = GET_RESPONSE_APDU;
                } while ((status & 0xff00) == 0x9100 || (status & 0xff00) == 0x6100);
            }
        }
        // The final status must be exactly 0x9000, so a last answer ending in, say, 0x9001 still
        // throws.
        if (status != 0x9000) {
            throw new APDUError(status);
        } else {
            return output;
        }
    }
}
