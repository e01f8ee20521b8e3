/*
 * Runs one FIDO2 request for the client over an NFC security key. execute registers an
 * adapter-state receiver, asks the system to turn NFC on if it is off, and otherwise enables
 * reader mode; the receiver enables reader mode once the adapter reports on, or fails the request
 * when it reports off. Each discovered tag is handed to a disk-IO task that wraps it in an
 * NfcTransport, runs a Fido2Processor over it and passes the success or error response to
 * client.notifyCompleted. The volatile fields are shared between the main thread, the reader
 * callback and that worker, and release undoes the receiver, reader mode and channel together.
 */
package app.fido.executor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import nfc.NfcTransport;

import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.executor.Fido2Executor;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;

import fido.TaskExecutor;

import app.fido2.Fido2Client;
import app.util.FidoLogger;
import fido.client.Fido2Processor;

import java.lang.ref.WeakReference;

public class NfcExecutor extends Fido2Executor {

    /**
     * Null when the device has no NFC hardware, which execute turns into an UNSUPPORTED error
     * before touching the adapter.
     */
    public final NfcAdapter nfcAdapter;

    /**
     * Held weakly so the executor does not keep the activity alive; release and the receiver both
     * read it, and a cleared reference means reader mode can no longer be enabled or disabled.
     */
    public WeakReference activityRef;

    /**
     * Non-null only between registration in execute and release, which unregisters it and clears
     * the field so it is unregistered once.
     */
    public volatile BroadcastReceiver receiver;

    /**
     * Tells release that disableReaderMode is owed; it is reset even when the activity is gone and
     * the call cannot be made.
     */
    public volatile boolean readerModeEnabled;

    /**
     * Set by the worker in processTag; release takes it and clears the field before stopping it.
     */
    public volatile NfcTransport isoDepChannel;

    public NfcExecutor(Fido2Client client) {
        super(client);
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Runs on success, on error and from handleNfcError; each resource is checked first, so
     * calling it again finds nothing left to undo.
     */
    @Override
    public void release() {
        FidoLogger.info("NfcExecutor", "release");
        super.release();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (readerModeEnabled) {
            Activity activity = activityRef == null ? null : (Activity) activityRef.get();
            if (activity != null) {
                FidoLogger.info("NfcExecutor", "release disableReaderMode");
                nfcAdapter.disableReaderMode(activity);
            }
            readerModeEnabled = false;
        }
        // Read once into a local because the worker thread may write the field between the check
        // and the stop.
        NfcTransport channel = isoDepChannel;
        isoDepChannel = null;
        if (channel != null) {
            channel.stop();
        }
    }

    /**
     * Callable from any thread; the actual error handling always runs later on the main thread.
     */
    public final void callNfcError(Fido2ApiClient.Status status, Intent response) {
        FidoLogger.error("NfcExecutor", "callNfcError status:" + status);

        TaskExecutor.getInstance().postToMain(() -> handleNfcError(status, response));
    }

    /**
     * Polls only NFC-A tags and skips the NDEF check, so any NFC-A tag goes straight to
     * onTagDiscovered.
     */
    public final void enableReaderMode(Activity activity) {
        FidoLogger.info("NfcExecutor", "enableReaderMode");
        readerModeEnabled = true;
        nfcAdapter.enableReaderMode(activity, tag -> onTagDiscovered(tag),
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    /**
     * Must run on a thread that may register receivers and enable reader mode for the given
     * activity.
     */
    public void execute(Activity activity) {
        FidoLogger.info("NfcExecutor", "execute");
        // RUNNING is set first so the isEnd checks in later callbacks see an active request.
        setState(State.RUNNING);
        activityRef = new WeakReference(activity);
        if (nfcAdapter == null) {
            Fido2Exception fido2Exception = new Fido2Exception(ClientStatus.ABORT_ERR);
            callNfcError(Fido2ApiClient.Status.UNSUPPORTED, client.getRequest().makeErrorResponse(fido2Exception));
            return;
        }
        // Registered before enable() is requested, so the STATE_ON broadcast that follows is not
        // missed.
        this.receiver = new NfcStateReceiver();
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        if (!nfcAdapter.isEnabled()) {
            FidoLogger.info("NfcExecutor", "execute nfc isEnabled is false");
            // This only requests the change; reader mode is enabled later by the receiver when
            // STATE_ON arrives.
            nfcAdapter.enable();
            return;
        }
        enableReaderMode(activity);
        FidoLogger.info("NfcExecutor", "execute end");
    }

    /**
     * Sets END before calling the callback so tag and broadcast callbacks arriving meanwhile stop
     * at their isEnd checks. The callback must be a Fido2ApiClient.NfcCallback; when it returns
     * true it has dealt with the response, otherwise the response goes to notifyCompleted.
     */
    public final void handleNfcError(Fido2ApiClient.Status status, Intent response) {
        FidoLogger.info("NfcExecutor", "callNfcError run");
        if (isEnd()) {
            return;
        }
        setState(State.END);
        boolean isDisposed = ((Fido2ApiClient.NfcCallback) callback).onNfcError(status, response);
        FidoLogger.info("NfcExecutor", "callNfcError isDisposed:" + isDisposed);
        if (!isDisposed) {
            client.notifyCompleted(response);
        }
        release();
    }

    /**
     * Tags seen after the request has ended are dropped; the exchange itself is moved to a disk-IO
     * task.
     */
    public final void onTagDiscovered(Tag tag) {
        FidoLogger.info("NfcExecutor", "onTagDiscovered State:" + getState() + ", " + tag);
        if (isEnd()) {
            return;
        }
        TaskExecutor.getInstance().postToDiskIo(() -> processTag(tag));
    }

    /**
     * State is re-checked after each slow step because release can run on another thread at any
     * point.
     */
    public final void processTag(Tag tag) {
        FidoLogger.info("NfcExecutor", "onTagDiscovered run,State:" + getState());
        if (isEnd()) {
            return;
        }
        try {
            NfcTransport channel = new NfcTransport(IsoDep.get(tag));
            // Stored before the second check, so either release finds and stops the channel or
            // this check sees the end and stops it here.
            isoDepChannel = channel;
            if (isEnd()) {
                channel.stop();
                return;
            }

            Fido2Processor processor = new Fido2Processor(client.getCallerPackageName(), client.getRequestSource(), channel, client.getSession());
            processor.setListener((Fido2Processor.UserInteraction) callback);
            AuthenticatorResponse response = processor.processRequest(client.getRequestOptions());
            if (isEnd()) {
                FidoLogger.warn("NfcExecutor", "onTagDiscovered processor isStateEnd,return");
                return;
            }
            // Release comes before notifyCompleted so reader mode and the channel are torn down
            // before the client sees the result.
            release();
            client.notifyCompleted(client.getRequest().makeSuccessResponse(response));
        } catch (Exception e) {
            FidoLogger.error("NfcExecutor", e.toString());
            if (isEnd()) {
                return;
            }
            release();
            client.notifyCompleted(client.getRequest().makeErrorResponse(e));
        }
    }


    /**
     * 监听NFC开关
     */
    public class NfcStateReceiver extends BroadcastReceiver {

        public NfcStateReceiver() {
            super();
        }

        /**
         * Runs on the main thread; an ended request ignores every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !intent.hasExtra(NfcAdapter.EXTRA_ADAPTER_STATE)) {
                FidoLogger.error("NfcExecutor", "onReceive not hava state,return");
                return;
            }
            // Transitional states and a missing value (default 0) change nothing.
            int nfcState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, 0);
            FidoLogger.info("NfcExecutor", "onReceive nfcState:" + nfcState + ",State:" + getState());
            if (isEnd()) {
                return;
            }
            if (NfcAdapter.STATE_OFF == nfcState) {
                // 已经关闭
                Fido2Exception exception = new Fido2Exception(ClientStatus.NOT_ALLOWED_ERR);
                callNfcError(Fido2ApiClient.Status.ERROR_NFC_OFF, client.getRequest().makeErrorResponse(exception));
                return;
            }
            if (NfcAdapter.STATE_ON == nfcState) {
                // 已经开启
                Activity activity = activityRef == null ? null : (Activity) activityRef.get();
                // The activity was collected while NFC was turning on, so reader mode has nothing
                // to attach to and the request fails with ERROR_OTHER.
                if (activity == null) {
                    Fido2Exception fido2Exception = new Fido2Exception(ClientStatus.UNKNOWN);
                    callNfcError(Fido2ApiClient.Status.ERROR_OTHER, client.getRequest().makeErrorResponse(fido2Exception));
                    return;
                }
                enableReaderMode(activity);
            }
        }
    }
}
