/*
 * Runs user-verification steps (biometric enrolment and matching, passkey and safety-key request
 * and creation) by posting work to the main thread's TransportView and blocking the calling thread
 * until a result comes back. Each operation clears its volatile result field, builds a main-looper
 * handler wrapped in an InternalMessenger and posts a runnable that hands the request and
 * messenger to the view. It then waits on the shared zero-permit semaphore until the handler
 * stores the message's result and releases one permit, and maps that result to a return value or
 * an AkException code. All operations share one semaphore and the result fields, so calls must not
 * overlap, and a caller on the main thread would block the very looper its posted work needs.
 */
package app.matcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.TransportView;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.PasskeyResult;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyResult;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import app.util.FidoLogger;
import lombok.SneakyThrows;

public abstract class AbstractMatcher {
    /**
     * Holds the application context rather than the one passed in, so the matcher does not keep a
     * shorter-lived context alive.
     */
    public final Context appContext;
    /**
     * Must be set through setTransportHost before any operation runs, since every operation
     * dereferences it to check or fetch the view.
     */
    public AbstractTeeTransport transportHost;
    /**
     * Starts with zero permits, so each wait blocks until one releaseLock; a release with no
     * waiter leaves a permit that lets the next wait return at once with whatever the result field
     * holds.
     */
    public final Semaphore lockSemaphore = new Semaphore(0);

    /**
     * Written by the handlers on the main thread and read by the blocked caller after it wakes;
     * volatile makes that write visible across the two threads.
     */
    public volatile PasskeyResult passkeyResult;
    public volatile BiometricResult biometricResult;
    public volatile SafetyKeyResult safetyKeyResult;

    public AbstractMatcher(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Read by runRecordBiometrics on the main thread: when true, enrolment is skipped and SUCCESS
     * is sent straight back.
     */
    public abstract boolean hasEnrolled();

    /**
     * When false, runRecordBiometrics sends ERROR without involving the view, which
     * recordBiometrics then rejects.
     */
    public abstract boolean isSensorAvailable();

    public abstract boolean isEnabled();

    public abstract Class getMatcherClass();

    // Blocks the calling thread until a result handler releases the semaphore.
    public final void waitForResult() {
        FidoLogger.info("AbstractMatcher", "lock lockObject:" + lockSemaphore);
        try {
            // On interrupt this still waits for the permit, so the result stays paired with this
            // call, and then restores the interrupt flag.
            lockSemaphore.acquire();
        } catch (InterruptedException ignored) {
            lockSemaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called before any operation, since every operation dereferences transportHost.
     */
    public void setTransportHost(AbstractTeeTransport transportHost) {
        this.transportHost = transportHost;
    }

    /**
     * What the keystore matcher is about to sign or register; kept for the matcher's screen.
     */
    public SafetyKeyRequestData requestData;
    /**
     * Set through setCreationData; the operations below take their data as parameters and do not
     * read this field or requestData.
     */
    public SafetyKeyCreationData creationData;

    public void setRequestData(SafetyKeyRequestData requestData) {
        this.requestData = requestData;
    }

    public void setCreationData(SafetyKeyCreationData creationData) {
        this.creationData = creationData;
    }

    /**
     * Returns normally only for a result that has CONTINUE and not CANCEL; a missing result or any
     * other outcome gives code 127 and CANCEL gives 39.
     */
    public final void authenticateSafetyKey(final SafetyKeyRequestData params) throws AkException {
        FidoLogger.info("AbstractMatcher", "safetyKeyAuthenticate");
        // A detached view fails with 127 before any state is touched, so nothing is posted and no
        // wait begins.
        if (this.transportHost.isDetachedView()) {
            throw new AkException((byte) 127, "safetyKeyAuthenticate isAttachedView false");
        }
        // Cleared before posting so a result left over from an earlier call can't pass the checks;
        // still null after waking means the handler got a message with no object.
        safetyKeyResult = null;
        // A fresh handler per call; it runs on the main looper and keeps only a weak reference to
        // this matcher.
        final SafetyKeyHandler safetyKeyHandler = new SafetyKeyHandler(this);
        final InternalMessenger messenger = new InternalMessenger(safetyKeyHandler);
        // The view is fetched on the calling thread before posting, so the runnable uses the view
        // that was current at call time.
        final TransportView view = (TransportView) this.transportHost.getView();
        safetyKeyHandler.post(() -> runSafetyKeyAuthenticate(view, params, messenger));
        FidoLogger.info("AbstractMatcher", "safetyKeyAuthenticate prepare lock");
        waitForResult();
        FidoLogger.info("AbstractMatcher", "safetyKeyAuthenticate prepare going. " + this.safetyKeyResult);
        if (safetyKeyResult == null) {
            throw new AkException((byte) 127, "safetyKeyAuthenticate result is null");
        } else if (this.safetyKeyResult.hasResult(SafetyKeyResult.RESULT.CANCEL)) {
            throw new AkException((byte) 39, "safetyKeyAuthenticate CANCEL");
        } else if (!this.safetyKeyResult.hasResult(SafetyKeyResult.RESULT.CONTINUE)) {
            throw new AkException((byte) 127, "safetyKeyAuthenticate NOT CONTINUE");
        }
    }

    /**
     * SneakyThrows lets the checked AkException leave without a throws clause; the contract
     * matches authenticateSafetyKey but goes through onSafetyKeyCreation.
     */
    @SneakyThrows
    public final void registerSafetyKey(final SafetyKeyCreationData params) {
        FidoLogger.info("AbstractMatcher", "safetyKeyRegister");
        if (this.transportHost.isDetachedView()) {
            throw new AkException((byte) 127, "safetyKeyRegister isAttachedView false");
        }
        this.safetyKeyResult = null;
        SafetyKeyHandler handler = new SafetyKeyHandler(this);
        final InternalMessenger messenger = new InternalMessenger(handler);
        final TransportView view = (TransportView) this.transportHost.getView();
        handler.post(() -> runSafetyKeyRegister(view, params, messenger));
        FidoLogger.info("AbstractMatcher", "safetyKeyRegister prepare lock");
        waitForResult();
        FidoLogger.info("AbstractMatcher", "safetyKeyRegister prepare going. " + this.safetyKeyResult);
        if (safetyKeyResult == null) {
            throw new AkException((byte) 127, "safetyKeyRegister result is null");
        } else if (this.safetyKeyResult.hasResult(SafetyKeyResult.RESULT.CANCEL)) {
            throw new AkException((byte) 39, "safetyKeyRegister CANCEL");
        } else if (!this.safetyKeyResult.hasResult(SafetyKeyResult.RESULT.CONTINUE)) {
            throw new AkException((byte) 127, "mSafetyKeyResult NOT CONTINUE");
        }
    }

    @SneakyThrows
    public final BiometricResult matchBiometric(BiometricData bioInfo) {
        FidoLogger.info("AbstractMatcher", "startBiometric");
        if (this.transportHost.isDetachedView()) {
            throw new AkException((byte) 127, "startBiometric isAttachedView false");
        }
        // Runs a full enrolment round trip first, with its own wait; any failure there throws
        // before matching starts, and SUCCESS from it is why biometricResult is cleared again
        // below.
        recordBiometrics(bioInfo);
        biometricResult = null;
        BiometricHandler handler = new BiometricHandler(this);
        final InternalMessenger messenger = new InternalMessenger(handler);
        final TransportView view = (TransportView) this.transportHost.getView();
        // Attaches this matcher to bioInfo before it reaches the view.
        bioInfo.setMatchInfo(this);
        handler.post(() -> runBiometric(view, bioInfo, messenger));
        FidoLogger.info("AbstractMatcher", "startBiometric prepare lock");
        waitForResult();
        FidoLogger.info("AbstractMatcher", "startBiometric prepare going. " + this.biometricResult);
        // Drops anything still queued on this handler, so a late second message can't release a
        // permit after this call has moved on.
        handler.removeCallbacksAndMessages(null);
        // Checks run in order: null 127, CANCEL 39, TIMEOUT 47, TOO_MISMATCH 60, USE_PASSWORD,
        // then SUCCESS returns the result; a result with both CANCEL and SUCCESS is therefore
        // treated as cancelled, and any other outcome gives 60 with the result's message.
        if (this.biometricResult == null) {
            throw new AkException((byte) 127, "matching biometric result is null");
        } else if (this.biometricResult.hasResult(BiometricResult.RESULT.CANCEL)) {
            throw new AkException((byte) 39, "matching biometric is cancel");
        } else if (this.biometricResult.hasResult(BiometricResult.RESULT.TIMEOUT)) {
            throw new AkException((byte) 47);
        } else if (this.biometricResult.hasResult(BiometricResult.RESULT.TOO_MISMATCH)) {
            throw new AkException((byte) 60);
        } else if (this.biometricResult.hasResult(BiometricResult.RESULT.USE_PASSWORD)) {
            throw new AkException((byte) -10);
        } else if (this.biometricResult.hasResult(BiometricResult.RESULT.SUCCESS)) {
            return this.biometricResult;
        } else {
            throw new AkException((byte) 60, biometricResult.message);
        }
    }

    private void runBiometric(final TransportView transportView, final BiometricData bioInfo, final InternalMessenger wake) {
        FidoLogger.info("AbstractMatcher", "startBiometric run");
        transportView.onBiometricsMatch(bioInfo, wake);
    }

    /**
     * Runs on the main thread; both early branches send a result themselves, so the waiter is
     * woken without the view.
     */
    private void runRecordBiometrics(final InternalMessenger wake, final TransportView transportView, final BiometricData bioInfo) {
        FidoLogger.info("AbstractMatcher", "recordBiometrics run");
        if (!isSensorAvailable()) {
            wake.sendResult(new BiometricResult(BiometricResult.RESULT.ERROR));
            return;
        }
        // Already enrolled: nothing to record.
        if (hasEnrolled()) {
            wake.sendResult(new BiometricResult(BiometricResult.RESULT.SUCCESS));
            return;
        }
        // From here the view must send a result through wake; until it does, recordBiometrics
        // stays blocked.
        transportView.onBiometricsRecord(bioInfo, wake);
    }

    private void runSafetyKeyAuthenticate(final TransportView transportView, final SafetyKeyRequestData params, final InternalMessenger wake) {
        FidoLogger.info("AbstractMatcher", "passkeyAuthenticate run");
        transportView.onSafetyKeyRequest(params, wake);
    }

    private void runSafetyKeyRegister(final TransportView transportView, final SafetyKeyCreationData params, final InternalMessenger wake) {
        FidoLogger.info("AbstractMatcher", "safetyKeyRegister run");
        transportView.onSafetyKeyCreation(params, wake);

    }

    /**
     * CANCEL gives 39 and NOT_ALLOWED gives 48; the null-credential check comes before CONTINUE,
     * so a CONTINUE result without a credential still fails with 127, and the credential is
     * returned only when both are present.
     */
    public final PasskeyRequestData.Credential authenticatePasskey(PasskeyRequestData params) throws AkException {
        FidoLogger.info("AbstractMatcher", "passkeyAuthenticate");
        if (this.transportHost.isDetachedView()) {
            throw new AkException((byte) 127, "passkeyAuthenticate isAttachedView false");
        }
        passkeyResult = null;
        PasskeyHandler handler = new PasskeyHandler(this);
        final InternalMessenger wake = new InternalMessenger(handler);
        final TransportView view = (TransportView) this.transportHost.getView();
        handler.post(() -> runPasskeyAuthenticate(view, params, wake));
        FidoLogger.info("AbstractMatcher", "passkeyAuthenticate prepare lock");
        waitForResult();
        FidoLogger.info("AbstractMatcher", "passkeyAuthenticate prepare going. " + this.passkeyResult);
        if (passkeyResult == null) {
            throw new AkException((byte) 127, "passkeyAuthenticate result is null");
        } else if (this.passkeyResult.hasResult(PasskeyResult.RESULT.CANCEL)) {
            throw new AkException((byte) 39, "passkeyAuthenticate CANCEL");
        } else if (this.passkeyResult.hasResult(PasskeyResult.RESULT.NOT_ALLOWED)) {
            throw new AkException((byte) 48, "passkeyAuthenticate NOT_ALLOWED");
        } else if (this.passkeyResult.getCredential() == null) {
            throw new AkException((byte) 127, "passkeyAuthenticate credential is null");
        } else if (this.passkeyResult.hasResult(PasskeyResult.RESULT.CONTINUE)) {
            return this.passkeyResult.getCredential();
        } else {
            throw new AkException((byte) 127, "passkeyAuthenticate ERROR");
        }
    }

    @SneakyThrows
    public final void recordBiometrics(BiometricData bioInfo) throws AkException {
        FidoLogger.info("AbstractMatcher", "recordBiometrics");
        biometricResult = null;
        BiometricHandler handler = new BiometricHandler(this);
        final InternalMessenger messenger = new InternalMessenger(handler);
        final TransportView view = (TransportView) this.transportHost.getView();
        handler.post(() -> runRecordBiometrics(messenger, view, bioInfo));
        FidoLogger.info("AbstractMatcher", "recordBiometrics prepare lock");
        waitForResult();
        FidoLogger.info("AbstractMatcher", "recordBiometrics prepare going. " + this.biometricResult);
        handler.removeCallbacksAndMessages(null);
        if (this.biometricResult == null) {
            throw new AkException((byte) 127, "recording biometrics result is null");
        } else if (this.biometricResult.hasResult(BiometricResult.RESULT.CANCEL)) {
            throw new AkException((byte) 39, "recording biometric is cancel");
        } else if (this.biometricResult.hasResult(BiometricResult.RESULT.TIMEOUT)) {
            throw new AkException((byte) 47);
        } else if (this.biometricResult.hasResult(BiometricResult.RESULT.TOO_MISMATCH)) {
            throw new AkException((byte) 60);
        } else if (!this.biometricResult.hasResult(BiometricResult.RESULT.SUCCESS)) {
            throw new AkException((byte) 60);
        }
    }

    /**
     * Same cancel and not-allowed mapping as authenticatePasskey, but nothing is returned, so no
     * credential is needed; only CONTINUE counts as success.
     */
    public final void registerPasskey(PasskeyCreationData params) throws AkException {
        FidoLogger.info("AbstractMatcher", "passkeyRegister");
        if (this.transportHost.isDetachedView()) {
            throw new AkException((byte) 127, "passkeyRegister isAttachedView false");
        }
        this.passkeyResult = null;
        PasskeyHandler handler = new PasskeyHandler(this);
        final InternalMessenger messenger = new InternalMessenger(handler);
        final TransportView view = (TransportView) this.transportHost.getView();
        handler.post(() -> runPasskeyRegister(view, params, messenger));
        FidoLogger.info("AbstractMatcher", "passkeyRegister prepare lock");
        waitForResult();
        FidoLogger.info("AbstractMatcher", "passkeyRegister prepare going. " + this.passkeyResult);
        if (passkeyResult == null) {
            throw new AkException((byte) 127, "passkeyRegister result is null");
        } else if (this.passkeyResult.hasResult(PasskeyResult.RESULT.CANCEL)) {
            throw new AkException((byte) 39, "passkeyRegister CANCEL");
        } else if (this.passkeyResult.hasResult(PasskeyResult.RESULT.NOT_ALLOWED)) {
            throw new AkException((byte) 48, "passkeyRegister NOT_ALLOWED");
        } else if (!this.passkeyResult.hasResult(PasskeyResult.RESULT.CONTINUE)) {
            throw new AkException((byte) 127, "passkeyRegister ERROR");
        }
    }

    /**
     * Only forwards to the view; calling it directly posts nothing and waits for nothing, and the
     * result goes to whichever handler backs wake.
     */
    protected final void runPasskeyAuthenticate(final TransportView transportView, final PasskeyRequestData request, final InternalMessenger wake) {
        FidoLogger.info("AbstractMatcher", "passkeyAuthenticate run");
        transportView.onPasskeyRequest(request, wake);
    }

    private void runPasskeyRegister(final TransportView transportView, final PasskeyCreationData request, final InternalMessenger wake) {
        FidoLogger.info("AbstractMatcher", "passkeyRegister run");
        transportView.onPasskeyCreation(request, wake);
    }

    /**
     * Each call adds one permit; the handlers call it once per delivered message.
     */
    public final void releaseLock() {
        FidoLogger.info("AbstractMatcher", "unlock lockObject:" + this.lockSemaphore);
        this.lockSemaphore.release();
    }

    // Receives the passkey result on the main thread and wakes the waiting caller.
    public static class PasskeyHandler extends Handler {
        /**
         * Weak so a queued message does not keep the matcher alive; if it has been collected no
         * thread can be waiting on its semaphore, since a waiting caller still holds the matcher.
         */
        public final WeakReference matcherRef;

        public PasskeyHandler(AbstractMatcher matcher) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // created the handler.
            super(Looper.getMainLooper());
            this.matcherRef = new WeakReference(matcher);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.matcherRef == null || this.matcherRef.get() == null) {
                FidoLogger.error("AbstractMatcher", "handleMessage: wake is null");
                return;
            }
            AbstractMatcher matcher = (AbstractMatcher) this.matcherRef.get();
            // A message without an object still wakes the waiter but leaves the field null, which
            // the caller turns into code 127.
            if (msg != null && msg.obj != null) {
                setPasskeyResult(matcher, (PasskeyResult) msg.obj);
                FidoLogger.info("AbstractMatcher", "handleMessage: result=" + getPasskeyResult(matcher));
            }
            wakeWaiter(matcher);
        }

        private static void wakeWaiter(AbstractMatcher matcher) {
            matcher.releaseLock();
        }

        private static void setPasskeyResult(AbstractMatcher matcher, PasskeyResult result) {
            matcher.passkeyResult = result;
        }

        private static PasskeyResult getPasskeyResult(AbstractMatcher matcher) {
            return matcher.passkeyResult;
        }
    }

    // Receives the biometric result on the main thread and wakes the waiting caller.
    public static class BiometricHandler extends Handler {
        /**
         * Same weak-reference and main-looper arrangement as PasskeyHandler.
         */
        public final WeakReference matcherRef;

        public BiometricHandler(AbstractMatcher matcher) {
            super(Looper.getMainLooper());
            this.matcherRef = new WeakReference(matcher);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.matcherRef == null || this.matcherRef.get() == null) {
                FidoLogger.error("AbstractMatcher", "handleMessage: wake is null");
                return;
            }
            AbstractMatcher matcher = (AbstractMatcher) this.matcherRef.get();
            if (msg != null && msg.obj != null) {
                BiometricResult result = (BiometricResult) msg.obj;
                FidoLogger.info("AbstractMatcher", "handleMessage: result=" + result.result);
                // Logs only whether uvt is present, never its value.
                FidoLogger.debug("AbstractMatcher", "uvt:" + (result.uvt == null ? "null" : "<redacted>"));
                setBiometricResult(matcher, result);
            }
            wakeWaiter(matcher);
        }

        private static void wakeWaiter(AbstractMatcher matcher) {
            matcher.releaseLock();
        }

        private static void setBiometricResult(AbstractMatcher matcher, BiometricResult result) {
            matcher.biometricResult = result;
        }
    }

    // Receives the safety key result on the main thread and wakes the waiting caller.
    public static class SafetyKeyHandler extends Handler {
        /**
         * Same weak-reference and main-looper arrangement as PasskeyHandler.
         */
        public final WeakReference matcherRef;

        public SafetyKeyHandler(AbstractMatcher matcher) {
            super(Looper.getMainLooper());
            this.matcherRef = new WeakReference(matcher);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.matcherRef == null || this.matcherRef.get() == null) {
                FidoLogger.error("AbstractMatcher", "handleMessage: wake is null");
                return;
            }
            AbstractMatcher matcher = (AbstractMatcher) this.matcherRef.get();
            if (msg != null && msg.obj != null) {
                setSafetyKeyResult(matcher, (SafetyKeyResult) msg.obj);
                FidoLogger.info("AbstractMatcher", "handleMessage: result=" + getSafetyKeyResult(matcher));
            }
            wakeWaiter(matcher);
        }

        private static void wakeWaiter(AbstractMatcher matcher) {
            matcher.releaseLock();
        }

        private static void setSafetyKeyResult(AbstractMatcher matcher, SafetyKeyResult result) {
            matcher.safetyKeyResult = result;
        }

        private static SafetyKeyResult getSafetyKeyResult(AbstractMatcher matcher) {
            return matcher.safetyKeyResult;
        }
    }

}
