/*
 * Decides how a FIDO2 request is served: either on the local (internal) authenticator through a
 * Fido2Processor on the disk I/O thread, or by handing a set of external transports to the UI
 * callback. execute picks a branch from the request options and the client's capabilities, and the
 * run methods do the blocking work. Both paths finish through onSuccess or onError, which release
 * the executor and notify the client once. CallbackProxy wraps the UI delegate so that events
 * arriving after END are dropped, and it adjusts the shared transports field before forwarding.
 * attachCallback must run before execute reaches a branch that casts callback to InternalCallback.
 */
package com.garletra.fido2.client.executor;

import android.util.ArraySet;

import com.garletra.fido2.client.Fido2ApiClient.InternalCallback;
import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyResult;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.client.PlatformSupportOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import app.credential.request.CredentialRequest;

import fido.TaskExecutor;

import java.util.Arrays;
import java.util.Set;

import app.fido2.Fido2Client;

import app.util.ByteUtils;
import app.util.FidoLogger;

import fido.FidoUtil;

import fido.client.Fido2Processor;

public class InternalExecutor extends Fido2Executor {
    /**
     * External transports offered when the local authenticator is not used. INTERNAL is absent, so
     * filtering against this array can never yield INTERNAL.
     */
    public static final AuthenticatorTransport[] DEFAULT_TRANSPORTS = {
            AuthenticatorTransport.HYBRID,
            AuthenticatorTransport.CABLE,
            AuthenticatorTransport.BLE,
            AuthenticatorTransport.NFC,
            AuthenticatorTransport.USB
    };

    public final CredentialRequest request;
    public final AbstractLocalTransport localTransport;
    /**
     * Transports named in the request options, possibly null or empty. Several branches remove
     * INTERNAL from this set in place, so every later filterTransports call also excludes it.
     */
    public final Set<AuthenticatorTransport> requestTransports;

    /**
     * Transports currently offered to the UI or passed to the transport data. It is written by
     * execute, the disk I/O tasks and the proxy, and null means no set has been chosen, as in the
     * platform registration branch.
     */
    public volatile Set<AuthenticatorTransport> transports;

    public InternalExecutor(Fido2Client client, AbstractLocalTransport localTransport) {
        super(client);
        this.localTransport = localTransport;
        request = client.getRequest();
        // The local transport is initialised with the options, SDK version and session here, so it
        // is ready before any execute branch can reach it.
        localTransport.initRequest(request.getOptions(), request.getSdkVersion(),
                client.getSession());
        requestTransports = ExtensionsUtil.getTransports(request.getOptions());
    }

    /**
     * Returns false only for creation options whose authenticatorSelection requests PLATFORM
     * attachment. Assertion options, or creation options without an attachment, give true.
     */
    public final boolean isNotPlatform() {
        if (request.getOptions() instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions options =
                    (PublicKeyCredentialCreationOptions) request.getOptions();
            if (options.getAuthenticatorSelection() != null
                    && options.getAuthenticatorSelection().getAuthenticatorAttachment() != null
                    && options.getAuthenticatorSelection().getAuthenticatorAttachment()==(Attachment.PLATFORM)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of isNotPlatform for CROSS_PLATFORM: false only when a creation request explicitly
     * asks for that attachment.
     */
    public final boolean isNotCrossPlatform() {
        if (request.getOptions() instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions options =
                    (PublicKeyCredentialCreationOptions) request.getOptions();
            if (options.getAuthenticatorSelection() != null
                    && options.getAuthenticatorSelection().getAuthenticatorAttachment() != null
                    && options.getAuthenticatorSelection().getAuthenticatorAttachment() ==(Attachment.CROSS_PLATFORM)) {
                return false;
            }
        }
        return true;
    }

    /** 处理结束 */
    public final void onError(Exception e) {
        // Errors and successes share the same one-shot completion: once isEnd is true, a second
        // outcome is only logged and never reported to the client.
        FidoLogger.error("InternalExecutor", "responseException: " + e.toString()+". State:"+getState());
        if (this.isEnd()) return;
        this.release();
        client.notifyCompleted(request.makeErrorResponse(e));
    }

    /** 异步处理结束 */
    public final void onSuccess(AuthenticatorResponse response) {
        FidoLogger.info("InternalExecutor", "responseSuccess,State:"+getState());
        if (this.isEnd()) return;
        this.release();
        client.notifyCompleted(request.makeSuccessResponse(response));
    }

    /** 异步处理 */
    public void attachCallback(InternalCallback delegate) {
        // The proxy is created once and kept; later calls only swap its delegate, so the transport
        // stays attached to the same proxy object.
        if (callback == null) callback = new CallbackProxy();
        ((CallbackProxy) callback).setDelegate(delegate);
        localTransport.attachView((InternalCallback) callback);
    }

    public final boolean hasInternal(Set<AuthenticatorTransport> transports) {
        // A null or empty set counts as having no internal transport.
        if (transports == null || transports.isEmpty()) return false;
        return transports.contains(AuthenticatorTransport.INTERNAL);
    }

    public final Set<AuthenticatorTransport> filterTransports(AuthenticatorTransport[]
                                                                supportTransports) {
        // Builds the intersection of the requested and supported transports. For example, a
        // request of {USB, INTERNAL} against DEFAULT_TRANSPORTS yields {USB}, while a null or
        // empty request yields every supported transport.
        Set<AuthenticatorTransport> showTransports = new ArraySet<>();
        if (requestTransports == null || requestTransports.isEmpty()) {
            showTransports.addAll(Arrays.asList(supportTransports));
        }else {
            for (AuthenticatorTransport requested : requestTransports) {
                for (AuthenticatorTransport supported : supportTransports) {
                    if (requested == supported) {
                        showTransports.add(requested);
                    }
                }
            }
        }

        // HYBRID and CABLE are both removed when the client lacks hybrid support. With
        // DEFAULT_TRANSPORTS and no request set, this leaves {BLE, NFC, USB}.
        if (!client.hasHybridHand() && showTransports.contains(AuthenticatorTransport.HYBRID)) {
            FidoLogger.warn("InternalExecutor", "not supported hybrid");
            showTransports.remove(AuthenticatorTransport.HYBRID);
        }
        if (!client.hasHybridHand() && showTransports.contains(AuthenticatorTransport.CABLE)) {
            FidoLogger.warn("InternalExecutor", "not supported hybrid");
            showTransports.remove(AuthenticatorTransport.CABLE);
        }

        FidoLogger.info("InternalExecutor", "convertShowOfTransports:"
                + Arrays.toString(showTransports.toArray()));
        return showTransports;
    }

    public final void checkSupport() {
        FidoLogger.info("InternalExecutor", "enableCheckSupport");
        // Processing runs on the disk I/O thread, and the result comes back through onSuccess or
        // onError.
        TaskExecutor.getInstance().postToDiskIo(this::runCheckSupport);
    }

    /**
     * Sits between the local transport and the UI delegate. Every callback first returns early
     * once the executor is END, so no UI work starts after completion.
     */
    public class CallbackProxy implements InternalCallback {

        public InternalCallback delegate;

        @Override
        public void onSafetyFinish(Operation operation, boolean success) {
            FidoLogger.info("InternalExecutor", "onSafetyFinish Operation:" + operation+",State:"+getState());
            if (InternalExecutor.this.isEnd()) return;
            delegate.onSafetyFinish(operation, success);
        }

        @Override
        public void onSafetyKeyCreation(SafetyKeyCreationData data, InternalMessenger messenger) {
            FidoLogger.info("InternalExecutor", "onSafetyKeyCreation,State:"+getState());
            if (InternalExecutor.this.isEnd()) return;
            // A creation with no transports, or with only INTERNAL, is not shown to the delegate;
            // the proxy replies CONTINUE on the messenger itself.
            if (isTransportsEmpty() || isOnlyInternal()) {
                FidoLogger.info("InternalExecutor",
                        "onSafetyKeyCreation transport is Null or OnlyInternal");
                messenger.sendResult(new SafetyKeyResult(SafetyKeyResult.RESULT.CONTINUE));
                return;
            }
            data.setTransports(transports);
            delegate.onSafetyKeyCreation(data, messenger);
        }

        @Override
        public void onSafetyKeyRequest(SafetyKeyRequestData data, InternalMessenger messenger) {
            FidoLogger.info("InternalExecutor", "onSafetyKeyRequest,State:"+getState());
            if (InternalExecutor.this.isEnd()) return;
            // The request data receives the current transports and is forwarded. After the
            // delegate returns, the proxy sends CONTINUE on the messenger itself.
            data.setTransports(transports);
            delegate.onSafetyKeyRequest(data, messenger);
            messenger.sendResult(new SafetyKeyResult(SafetyKeyResult.RESULT.CONTINUE));
        }

        @Override
        public void onPasskeyFinish(Operation operation) {
            FidoLogger.info("InternalExecutor", "onPasskeyFinish Operation:" + operation+",State:"+getState());
            if (InternalExecutor.this.isEnd()) return;
            delegate.onPasskeyFinish(operation);
        }

        @Override
        public void onPasskeyCreation(PasskeyCreationData data, InternalMessenger messenger) {
            FidoLogger.info("InternalExecutor", "onPasskeyCreation,State:"+getState());
            if (InternalExecutor.this.isEnd()) return;
            // Any user id other than 0 takes this branch.
            if (FidoUtil.getCurrentUserId() != 0) {
                // secondary users are not offered the internal transport
                FidoLogger.warn("InternalExecutor", "observePasskeyCreation Multi-user");
                // This mutates the shared transports set in place. If something remains, the
                // external view is shown and passkey creation is not forwarded; if the set is now
                // empty or null, creation proceeds with it.
                if (transports != null) transports.remove(AuthenticatorTransport.INTERNAL);
                if (!isTransportsEmpty()) {
                    delegate.onExternalView(transports);
                    return;
                }
            }
            data.setTransports(transports);
            delegate.onPasskeyCreation(data, messenger);
        }

        @Override
        public void onPasskeyRequest(PasskeyRequestData data, InternalMessenger messenger) {
            FidoLogger.info("InternalExecutor", "onPasskeyRequest isWholeInternal:"
                    + data.getUserVerification()+",State:"+getState());
            if (InternalExecutor.this.isEnd()) return;
            // When user verification is set, the offered set is replaced by a new set holding only
            // INTERNAL before the data is forwarded.
            if (data.getUserVerification()) {
                Set<AuthenticatorTransport> internal = new ArraySet<>();
                internal.add(AuthenticatorTransport.INTERNAL);
                transports = internal;
            }
            data.setTransports(transports);
            delegate.onPasskeyRequest(data, messenger);
        }

        @Override
        public void onExternalView(Set<AuthenticatorTransport> transports) {
            FidoLogger.info("InternalExecutor", "onExternalView");
            // The parameter shadows the transports field. The set is shown on the main thread, and
            // the END check happens again when the posted task runs.
            TaskExecutor.getInstance().postToMain(() -> showExternalView(transports));
        }

        public final void showExternalView(Set<AuthenticatorTransport> transports) {
            FidoLogger.info("InternalExecutor", "onExternalView run, State:" + getState());
            if (InternalExecutor.this.isEnd()) return;
            // An empty offer ends the request with TRANSPORTS_EMPTY instead of opening a view with
            // nothing to choose.
            if (transports == null || transports.isEmpty()) {
                InternalExecutor.this.release();
                Fido2Exception exception = new Fido2Exception(ClientStatus.TRANSPORTS_EMPTY);
                client.notifyCompleted(request.makeErrorResponse(exception));
                return;
            }
            delegate.onExternalView(transports);
        }

        @Override
        public void onBiometricsRecord(BiometricData data, InternalMessenger messenger) {
            FidoLogger.info("InternalExecutor", "onBiometricsRecord,State:"+getState());
            if (InternalExecutor.this.isEnd()) return;
            delegate.onBiometricsRecord(data, messenger);
        }

        @Override
        public void onBiometricsMatch(BiometricData data, InternalMessenger messenger) {
            FidoLogger.info("InternalExecutor", "onBiometricsMatch,State:"+getState());
            if (InternalExecutor.this.isEnd()) return;
            delegate.onBiometricsMatch(data, messenger);
        }

        public void setDelegate(InternalCallback delegate) {
            this.delegate = delegate;
        }

        /**
         * Reads the outer executor's transports field, not a copy held by the proxy.
         */
        public final boolean isTransportsEmpty() {
            return transports == null || transports.isEmpty();
        }

        /**
         * True only for a set of exactly one element, that element being INTERNAL.
         */
        public final boolean isOnlyInternal() {
            if (transports == null || transports.size() != 1) return false;
            return transports.contains(AuthenticatorTransport.INTERNAL);
        }
    }

    public void execute() {
        // RUNNING is set before any branch, so run tasks and proxy callbacks see an active
        // executor.
        setState(Fido2Executor.State.RUNNING);
        // A capability query: it succeeds with a null authenticator response if the local
        // transport is supported, and otherwise fails with NOT_SUPPORTED.
        if (request.getOptions() instanceof PlatformSupportOptions) {
            FidoLogger.info("InternalExecutor", "execute PlatformSupportOptions");
            if (client.supportsLocalTransport()) {
                client.notifyCompleted(request.makeSuccessResponse(null));
            } else {
                Fido2Exception exception = new Fido2Exception(
                        ClientStatus.NOT_SUPPORTED, "Device does not support internal");
                client.notifyCompleted(request.makeErrorResponse(exception));
            }
            return;
        } else if (client.needsUserVerification()) {
            FidoLogger.info("InternalExecutor", "initViewOptions check support request");
            this.checkSupport();
            return;
        }else if (localTransport.forceLocal()) {
            FidoLogger.info("InternalExecutor", "execute force local");
            executePlatform();
        } else if (client.isRequestSupported()) {
            // This condition holds only when the attachment is exactly PLATFORM. The next one
            // holds only for CROSS_PLATFORM, and the final else covers registrations with no
            // attachment.
            if (isNotCrossPlatform() && !isNotPlatform()) {
                FidoLogger.info("InternalExecutor", "execute reg platform");
                if (!client.supportsLocalTransport()) {
                    Fido2Exception exception = new Fido2Exception(
                            ClientStatus.NOT_SUPPORTED, "Device does not support internal");
                    client.notifyCompleted(request.makeErrorResponse(exception));
                    return;
                }
                // The platform path offers no external transports, so the field is cleared.
                transports = null;
                executePlatform();
            } else if (!isNotCrossPlatform() && isNotPlatform()) {
                FidoLogger.info("InternalExecutor", "execute reg cross_platform");
                // INTERNAL is dropped from the request set so the cross-platform offer can never
                // include it.
                if (requestTransports != null) {
                    requestTransports.remove(AuthenticatorTransport.INTERNAL);
                }
                transports = filterTransports(DEFAULT_TRANSPORTS);
                ((InternalCallback) callback).onExternalView(transports);
            } else {
                FidoLogger.info("InternalExecutor", "execute reg platform and cross_platform");
                // Filtering against every transport value, not just the defaults, lets INTERNAL
                // survive when the request allows it. That decides between local registration and
                // the external view.
                transports = filterTransports(AuthenticatorTransport.values());
                if (hasInternal(transports)) {
                    executeRegAllPlatform();
                } else {
                    ((InternalCallback) callback).onExternalView(transports);
                }
            }
        } else if (client.isQrAvailable()) {
            // Reached when the request is not a supported registration but QR is available.
            FidoLogger.info("InternalExecutor", "execute auth");
            Set<AuthenticatorTransport> showTransports =
                    filterTransports(AuthenticatorTransport.values());
            // For provider requests where a passkey is available, INTERNAL is withheld and the
            // external path is taken.
            if (client.getRequestSource() == RequestSource.PROVIDER &&
                    client.isPasskeyAvailable()) {
                showTransports.remove(AuthenticatorTransport.INTERNAL);
            }
            transports = showTransports;
            if (hasInternal(transports)) {
                executeAuth();
            } else {
                ((InternalCallback) callback).onExternalView(transports);
            }
        } else {
            // No branch matched, so the request fails with NOT_SUPPORTED_ERR.
            FidoLogger.error("InternalExecutor", "execute unknown");
            Fido2Exception exception = new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR);
            client.notifyCompleted(request.makeErrorResponse(exception));
        }
    }

    public final void executeAuth() {
        FidoLogger.info("InternalExecutor", "executeAuth");
        // Each execute method only queues its run counterpart on the disk I/O executor; the run
        // method re-checks isEnd before working.
        TaskExecutor.getInstance().postToDiskIo(this::runAuth);
    }

    public final void executePlatform() {
        FidoLogger.info("InternalExecutor", "executePlatform");
        TaskExecutor.getInstance().postToDiskIo(this::runPlatform);
    }

    public final void executeRegAllPlatform() {
        FidoLogger.info("InternalExecutor", "executeRegAllPlatform");
        TaskExecutor.getInstance().postToDiskIo(this::runRegAllPlatform);
    }

    /**
     * Called from the disk I/O thread. The executor may have ended while this task was queued,
     * hence the early return.
     */
    public final void runCheckSupport() {
        FidoLogger.info("InternalExecutor", "enableCheckSupport run,State:" + this.getState());
        if (InternalExecutor.this.isEnd()) return;
        try {
            Fido2Processor processor = new Fido2Processor(
                    client.getCallerPackageName(), client.getRequestSource(),
                    localTransport, client.getSession());
            // This call blocks. Any exception it throws, including from processor construction,
            // becomes an error response through onError.
            AuthenticatorResponse response = processor.processRequest(client.getRequestOptions());
            this.onSuccess(response);
        } catch (Exception e) {
            this.onError(e);
        }
    }

    public final void runAuth() {
        FidoLogger.info("InternalExecutor", "executeAuth run,State:" + this.getState());
        if (this.isEnd()) return;
        try {
            boolean hasLocalAuth = localTransport.hasLocalAuth();
            boolean isSupportInternal = client.supportsLocalTransport();
            FidoLogger.info("InternalExecutor", "executeAuth hasLocalAuth:" + hasLocalAuth);
            FidoLogger.info("InternalExecutor", "executeAuth isSupportInternal:"
                    + isSupportInternal);
            // If either the local credential or the local transport is missing, the method falls
            // back to external transports instead of running the processor.
            if (!hasLocalAuth || !isSupportInternal) {
                transports = filterTransports(DEFAULT_TRANSPORTS);

                // If no external transport is left either, the request fails. The AkException code
                // depends on which local check failed, and onError turns it into the error
                // response.
                if (transports == null || transports.isEmpty()) {
                    if (!hasLocalAuth) {
                        throw new AkException(ByteUtils.fromBcd((byte) 46) + 256);
                    } else {
                        throw new AkException((byte) 60);
                    }
                }

                ((InternalCallback) callback).onExternalView(transports);
                return;
            }
            // Both local checks passed, so the assertion runs on the local authenticator.
            Fido2Processor processor = new Fido2Processor(
                    client.getCallerPackageName(), client.getRequestSource(),
                    localTransport, client.getSession());
            AuthenticatorResponse response = processor.processRequest(client.getRequestOptions());
            this.onSuccess(response);
        } catch (Exception e) {
            this.onError(e);
        }
    }

    public final void runPlatform() {
        FidoLogger.info("InternalExecutor", "executePlatform run,State:" + this.getState());
        // Same flow as runCheckSupport; it is used for forced-local and PLATFORM-attachment
        // registrations.
        if (this.isEnd()) return;
        try {
            Fido2Processor processor = new Fido2Processor(
                    client.getCallerPackageName(), client.getRequestSource(),
                    localTransport, client.getSession());
            AuthenticatorResponse response = processor.processRequest(client.getRequestOptions());
            this.onSuccess(response);
        } catch (Exception e) {
            this.onError(e);
        }
    }

    public final void runRegAllPlatform() {
        FidoLogger.info("InternalExecutor", "executeRegAllPlatform run,State:" +
                this.getState());
        if (this.isEnd()) return;
        try {
            Fido2Processor processor = new Fido2Processor(
                    client.getCallerPackageName(), client.getRequestSource(),
                    localTransport, client.getSession());
            // ensureAuthenticatorInfo is evaluated only when the client supports the local
            // transport, because of short-circuit evaluation.
            boolean isSupportInternal = client.supportsLocalTransport() &&
                    processor.ensureAuthenticatorInfo();
            FidoLogger.info("InternalExecutor", "executeRegAllPlatform isSupportInternal:" +
                    isSupportInternal);
            // Without local support, INTERNAL is removed from the request set and the defaults are
            // offered as external transports.
            if (!isSupportInternal) {
                if (requestTransports != null) {
                    requestTransports.remove(AuthenticatorTransport.INTERNAL);
                }
                transports = filterTransports(DEFAULT_TRANSPORTS);
                ((InternalCallback) callback).onExternalView(transports);
                return;
            }
            AuthenticatorResponse response = processor.processRequest(client.getRequestOptions());
            this.onSuccess(response);
        } catch (Exception e) {
            // An AkException whose code equals ByteUtils.fromBcd((byte) 43) takes the same
            // external fallback as missing local support, instead of failing the request. Every
            // other exception goes to onError.
            if (e instanceof AkException) {
                AkException akException = (AkException) e;
                if (akException.getErrorCode() == ByteUtils.fromBcd((byte) 43)) {
                    FidoLogger.error("InternalExecutor", "executeRegAllPlatform: unsupported option");
                    if (requestTransports != null) {
                        requestTransports.remove(AuthenticatorTransport.INTERNAL);
                    }
                    transports = filterTransports(DEFAULT_TRANSPORTS);
                    ((InternalCallback) callback).onExternalView(transports);
                    return;
                }
            }
            this.onError(e);
        }
    }

}
