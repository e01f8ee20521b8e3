/*
 * Runs authenticator commands over a hybrid, QR-initiated link: exec hands each command to the
 * registered CommandSender, then blocks on the condition monitor until deliverHybridResponse
 * supplies the reply or stop clears the listener and wakes it. The listener, the pending reply and
 * the last command id are shared between the calling thread and the thread delivering replies. A
 * listener must be set first, or exec returns null at once.
 */
package app.fido.qr;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.HybridGetInfoResponse;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import app.util.FidoLogger;
import app.util.ByteUtils;

// Transport that hands each command to a listener and blocks until the hybrid response is delivered.
public class QrInitiatedTransport extends Transport {
    public interface CommandSender {
        void sendCommand(byte id, Request request) throws CborException;
    }

    /**
     * exec reads this once into a local, so a concurrent stop cannot null it between the check and
     * the send.
     */
    public volatile CommandSender listener;
    public final Object condition = new Object();
    /**
     * Holds at most one pending reply; exec clears it after copying, so the next command waits for
     * a fresh one.
     */
    public volatile byte[] responseBytes = null;
    public volatile byte command = Command.COMMAND_GET_INFO;

    @Override
    public byte[] exec(byte id, Request request) throws CborException {
        FidoLogger.info("QRInitiatedTransport", "exec command=" + id);

        CommandSender sender = listener;
        if (sender == null) {
            return null;
        }
        // Sent before the lock is taken; a reply delivered before the wait begins is still seen,
        // because the loop tests responseBytes first.
        sender.sendCommand(id, request);
        byte[] respBytes;
        synchronized (condition) {
            this.command = id;
            // A loop, so a spurious wakeup waits again; a notify from stop() clears listener and
            // leaves responseBytes null.
            while (responseBytes == null && listener != null) {
                try {
                    condition.wait();
                } catch (InterruptedException ex) {
                    FidoLogger.error("QRInitiatedTransport", ex.toString());
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            respBytes = ByteUtils.copyBytes(responseBytes);
            responseBytes = null;
        }

        if(ByteUtils.isEmpty(respBytes)){
            FidoLogger.error("QRInitiatedTransport","exec respBytes is null,return");
            return null;
        }
        if (id == Command.COMMAND_GET_INFO) {
            HybridGetInfoResponse resp = new HybridGetInfoResponse();
            resp.decode(respBytes);
            // Rebuilds the reply as the status byte followed by the info bytes, so a status plus a
            // 10-byte info payload gives 11 bytes.
            return ByteUtils.concat(new byte[][]{new byte[]{resp.status}, resp.getInfoBytes});
        } else {
            return respBytes;
        }
    }

    /**
     * Returns the id exec last recorded before waiting, or GET_INFO if exec has not yet recorded
     * one.
     */
    public byte getCommand() {
        synchronized (condition) {
            return command;
        }
    }

    @Override
    public Attachment getAuthenticatorAttachment() {
        return Attachment.CROSS_PLATFORM;
    }

    @Override
    public String getTAG() {
        return "QRInitiatedTransport";
    }

    @Override
    public AuthenticatorTransport[] getTransports() {
        return new AuthenticatorTransport[]{
                AuthenticatorTransport.INTERNAL,
                AuthenticatorTransport.HYBRID
        };
    }

    public void deliverHybridResponse(byte[] respBytes) {
        FidoLogger.info("QRInitiatedTransport", "onHybridResponse");
        synchronized (condition) {
            this.responseBytes = respBytes;
            // notify wakes only one thread waiting on condition.
            condition.notify();
        }
    }

    public void setListener(CommandSender listener) {
        this.listener = listener;
    }

    public void stop() {
        FidoLogger.info("QRInitiatedTransport", "stop");
        // Cleared before notifying so the woken exec sees a null listener and leaves its wait
        // loop.
        this.listener = null;
        synchronized (condition) {
            condition.notify();
        }
    }
}
