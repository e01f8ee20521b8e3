/*
 * Moves bytes between a hybrid transport and the FIDO executor over two single-thread executors.
 * Outgoing arrays are queued on sendExecutor and written to hybridHand only while isEnd() is
 * false. Incoming messages are queued on callbackExecutor and handed to the subclass's
 * processCableData. The connected flag is shared by release() and the listener's error callbacks.
 * After release() both executor fields are null, so later sends and messages are logged and
 * dropped.
 */
package app.fido;

import com.garletra.fido2.client.executor.Fido2Executor;
import com.garletra.fido2.client.hybrid.AbstractHybridHand;
import com.garletra.fido2.passkey.AbstractPasskeyHand;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import app.fido2.Fido2Client;

import app.util.ByteUtils;
import app.util.FidoLogger;

public abstract class CableExecutor extends Fido2Executor {

    public final AbstractHybridHand hybridHand;
    public final AbstractPasskeyHand passkeyHand;

    /**
     * Each executor has a single thread, so sends run in submission order and incoming messages
     * are processed in arrival order.
     */
    public ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    public ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Volatile because transport callbacks clear it on their own thread while release() reads it
     * on another.
     */
    public volatile boolean connected;

    public CableExecutor(Fido2Client client,
                         AbstractHybridHand hybridHand, AbstractPasskeyHand passkeyHand) {
        super(client);
        this.hybridHand = hybridHand;
        this.passkeyHand = passkeyHand;
    }

    /**
     * Queued tasks may still run after shutdown(), but each checks isEnd() first. The
     * transport is disconnected only if no error or disconnect callback already cleared the flag.
     */
    @Override
    public void release() {
        super.release();
        // Nulling each field after shutdown makes sendBytesInternal and onBinaryMessage take their
        // logged drop branch instead of submitting.
        if (sendExecutor != null) {
            sendExecutor.shutdown();
            sendExecutor = null;
        }
        if (callbackExecutor != null) {
            callbackExecutor.shutdown();
            callbackExecutor = null;
        }
        if (connected) {
            hybridHand.disconnect();
            connected = false;
        }
    }

    public abstract void processCableData(final byte[] message);

    /**
     * Runs on the send thread and returns false once isEnd() holds. A non-null callable gates the
     * write: if it returns false, nothing is sent but the result is still true. Exceptions from
     * the callable or from sendBinary reach the Future.
     */
    public final Boolean sendDataToCable(Callable<Boolean> callable, byte[] bytes) throws Exception {
        FidoLogger.info("HybridExecutor", "sendDataToCable run,State=" + getState());
        if (isEnd()) {
            return false;
        } else {
            if (callable != null) {
                if (callable.call()) {
                    hybridHand.sendBinary(bytes);
                }
            } else {
                hybridHand.sendBinary(bytes);
            }
            return true;
        }

    }

    public final void sendBytes(byte[] bytes) {
        sendBytesInternal(bytes, false, null);
    }

    /**
     * With isSync true the caller blocks until the send finishes, and failures are only logged.
     * With isSync false the Future is dropped, so a failed send is never reported.
     */
    public final void sendBytesInternal(byte[] bytes,
                                           boolean isSync,
                                           Callable<Boolean> callable) {
        FidoLogger.info("HybridExecutor", "sendDataToCable isSync=" + isSync);
        if (ByteUtils.isEmpty(bytes)) {
            FidoLogger.error("HybridExecutor", "sendDataToCable isEmpty,return");
            return;
        }
        // The field is read once into a local because release() may null it from another thread.
        // The catch covers a shutdown that lands between the isShutdown check and submit.
        ExecutorService executor = sendExecutor;
        if (executor != null && !executor.isShutdown()) {
            Future<Boolean> future;
            try {
                future = executor.submit(() -> sendDataToCable(callable, bytes));
            } catch (RejectedExecutionException e) {
                FidoLogger.warn("HybridExecutor", "sendDataToCable isShutdown,return");
                return;
            }
            if (isSync) {
                Boolean result = null;
                try {
                    // This get() has no timeout. A synchronous call made from the send thread
                    // itself would wait on its own queue forever.
                    result = future.get();
                    FidoLogger.info("HybridExecutor", "sendDataToCable result:" + result);
                } catch (Exception e) {
                    FidoLogger.errorWithCause("HybridExecutor", "sendDataToCable result error", e);
                }
            }
        } else {
            FidoLogger.warn("HybridExecutor", "sendDataToCable isShutdown,return");
        }
    }

    /**
     * Moves each incoming message off the transport's thread onto callbackExecutor. The error and
     * disconnect callbacks only clear the shared flag.
     */
    public abstract class CableListener implements AbstractHybridHand.Listener {

        @Override
        public final void onBinaryMessage(final byte[] bytes) {
            FidoLogger.info("HybridExecutor", "CableListener onBinaryMessage:" + ByteUtils.toHex(bytes));
            if (ByteUtils.isEmpty(bytes)) {
                return;
            }
            ExecutorService executor = callbackExecutor;
            if (executor != null && !executor.isShutdown()) {
                try {
                    executor.execute(() -> processMessage(bytes));
                } catch (RejectedExecutionException e) {
                    FidoLogger.error("HybridExecutor", "onBinaryMessage isShutdown,return");
                }
            } else {
                FidoLogger.error("HybridExecutor", "onBinaryMessage isShutdown,return");
            }
        }

        public final void processMessage(byte[] bytes) {
            FidoLogger.info("HybridExecutor", "onBinaryMessage run,State=" + getState());
            // Checked again at run time because a message may have been queued before the executor
            // ended.
            if (isEnd()) {
                return;
            }

            processCableData(bytes);
        }

        @Override
        public void onConnectError(String reason) {
            // Clearing the flag keeps release() from calling disconnect on a transport that has
            // already failed.
            connected = false;
        }

        @Override
        public void onError(String errorMessage) {
            connected = false;
        }

        @Override
        public void onDisconnected() {
            connected = false;
        }

    }
}
