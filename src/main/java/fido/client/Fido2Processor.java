/*
 * Runs one client request against an authenticator reached through a Transport and turns the
 * authenticator's reply into the response object handed back to the caller. processRequest first
 * validates the caller's facet ID, then asks the authenticator for its info. If that succeeds it
 * takes the FIDO2 path: optional PIN entry, then register, authenticate, credential listing,
 * deletion or reset. Otherwise it falls back to U2FProcessor when the device speaks U2F version 2.
 * Instance fields carry state between steps, so the request converters must run before the
 * matching response converters, and verifyPin before register or authenticate. PIN entry and
 * credential choice block a worker thread until a UI callback posted to the main looper releases a
 * semaphore.
 */
package fido.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.facetid.FacetIdValidator;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.param.authenticator.AuthenticatorDeleteCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetInfoResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialResponse;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.NoneAttestationStatement;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.client.AuthenticatorAssertionResponse;
import com.garletra.fido2.param.client.AuthenticatorAttestationResponse;
import com.garletra.fido2.param.client.AuthenticatorCredentialListResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.DeleteOptions;
import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.client.GetCredentialListOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.fido2.param.model.ResidentKeyRequirement;
import com.garletra.fido2.param.model.UserVerificationRequirement;

import analytics.TrackHelper;

import app.credential.request.Fido2IntentHandler;
import app.fido.qr.QrInitiatedTransport;
import app.fido2.AbstractFido2Application;
import app.util.ByteUtils;
import app.util.FidoLogger;

import fido.FidoUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds per-request state (cached authenticator info, PIN result, client data JSON, UI handoff
 * values), so one instance serves one request flow at a time.
 */
public class Fido2Processor {
    /**
     * Fallback handler that processRequest uses when getInfo gives no usable authenticator info.
     */
    public final U2FProcessor u2fHandler;

    /**
     * Builds the client data JSON from the request options and caller package; its bytes become
     * clientDataJson.
     */
    public final ClientDataProcessor clientDataConverter;

    public final Transport transport;

    public final RequestSource requestSource;

    public final String packageName;

    // json string
    public byte[] clientDataJson = null;

    /**
     * Cached by ensureAuthenticatorInfo; once non-null, later calls reuse it and send no getInfo
     * command. verifyPin, the rk/uv checks and the extension conversion all read it.
     */
    public GetInfoObject authenticatorInfo = null;

    /**
     * Set only by verifyPin; while true, register and authenticate add pinProtocol 1 and a pinAuth
     * computed over the clientDataHash.
     */
    public boolean pinVerified;

    /**
     * Shares the transport given to the constructor, so PIN commands go to the same authenticator
     * as the main commands.
     */
    public final ClientPinProtocol pinHandler;

    /**
     * Taken from the application object when the instance is created, not from the caller, so it
     * is available before the constructor body runs.
     */
    public final Context context = AbstractFido2Application.getAppContext();

    /**
     * Must be set through setListener before any flow that needs a PIN or a credential choice;
     * verifyPin fails early when it is null.
     */
    public UserInteraction listener;

    public TrackHelper tracer;

    /**
     * The transport is initialised before the PIN, client data and U2F helpers are built, since
     * those helpers are given the already initialised transport.
     */
    public Fido2Processor(String pkg, RequestSource source, Transport transport, TrackHelper tracer) throws AkException {
        packageName = pkg;
        requestSource = source;
        this.transport = transport;
        transport.init(context);
        this.pinHandler = new ClientPinProtocol(transport);
        this.clientDataConverter = new ClientDataProcessor(context, packageName);
        this.u2fHandler = new U2FProcessor(transport, clientDataConverter);
        this.tracer = tracer;
    }

    /**
     * Returns null for DeleteOptions and ResetOptions, and for any other options type the FIDO2
     * branch does not match. Exceptions raised during processing are recorded in the tracer and
     * rethrown unchanged.
     */
    public AuthenticatorResponse processRequest(RequestOptions options) throws Fido2Exception, AkException {
        FidoLogger.info("Fido2Processor", "process");

        // 第一步：获取FacetId，
        TrackHelper.startValidateFacetId(tracer);
        // Runs before any command reaches the authenticator, so a failed facet check stops the
        // request without touching the device.
        FacetIdValidator.getInstance().validate(context, options, packageName, requestSource, transport);
        TrackHelper.endValidateFacetId(tracer);

        // 第二步：根据authenticatorInfo区分走FIDO2还是U2F流程
        boolean isFido2 = false;
        try {
            TrackHelper.startFido2Support(tracer);
            // The finally block makes the tracer record the end of this step even when getInfo
            // throws, reporting false in that case.
            isFido2 = ensureAuthenticatorInfo();
        } finally {
            TrackHelper.endFido2Support(tracer, isFido2);
        }
        // A usable getInfo reply is what selects FIDO2; the U2F branch is reached only when that
        // reply is missing or has a nonzero status.
        if (isFido2) {
            AuthenticatorResponse response = null;
            FidoLogger.info("Fido2Processor", "process fido2");
            try {
                TrackHelper.startProcess(tracer, transport.getTAG());
                // Must run before register or authenticate because it decides pinVerified; it runs
                // for delete, list and reset too, so a PIN-protected authenticator prompts for the
                // PIN in those flows as well.
                verifyPin();
                // The transport receives the cached info only after PIN handling, so this happens
                // once per FIDO2 request.
                transport.setAuthenticatorInfo(authenticatorInfo);
                if (options instanceof PublicKeyCredentialCreationOptions) {
                    response = register((PublicKeyCredentialCreationOptions) options);
                } else if (options instanceof PublicKeyCredentialRequestOptions) {
                    response = authenticate((PublicKeyCredentialRequestOptions) options);
                } else if (options instanceof GetCredentialListOptions) {
                    response = getCredentialList((GetCredentialListOptions) options);
                } else if (options instanceof DeleteOptions) {
                    deleteCredentials((DeleteOptions) options);
                } else if (options instanceof ResetOptions) {
                    reset();
                }
                // Safe to call with a null response; deletion and reset therefore add nothing
                // here.
                attachNotSupportAk(response);
                TrackHelper.endProcess(tracer, true, "");
            } catch (Exception e) {
                TrackHelper.endProcess(tracer, false, e.toString());
                throw e;
            }
            return response;
        } else {
            boolean isU2f2 = false;
            try {
                TrackHelper.startU2fSupport(tracer);
                // Probes the authenticator for U2F version 2; any other answer leads to
                // INVALID_STATE_ERR below.
                isU2f2 = u2fHandler.isVersion2();
            } finally {
                TrackHelper.endU2fSupport(tracer, isU2f2);
            }
            if (isU2f2) {
                AuthenticatorResponse response = null;
                try {
                    FidoLogger.info("Fido2Processor", "process u2f");
                    TrackHelper.startProcess(tracer, transport.getTAG());
                    response = u2fHandler.process(options);
                    attachNotSupportAk(response);
                    TrackHelper.endProcess(tracer, true, "");
                } catch (Exception e) {
                    TrackHelper.endProcess(tracer, false, e.toString());
                    throw e;
                }
                return response;
            } else {
                // Neither FIDO2 info nor U2F version 2 was available, so the request cannot be
                // served.
                FidoLogger.error("Fido2Processor", "get authenticator info failed");
                throw new Fido2Exception(ClientStatus.INVALID_STATE_ERR);
            }
        }
    }

    /**
     * Order matters: convertMakeCredentialRequest fills clientDataJson, which
     * convertAttestationResponse later embeds in the result.
     */
    public final AuthenticatorAttestationResponse register(PublicKeyCredentialCreationOptions options) throws Fido2Exception, AkException {
        FidoLogger.info("Fido2Processor", "register operate");

        // 第一步：构建请求
        AuthenticatorMakeCredentialRequest request = convertMakeCredentialRequest(options);
        // pinAuth covers the clientDataHash already in the request, so it is computed before the
        // request is sent.
        if (pinVerified) {
            request.pinProtocol = 1;
            request.pinAuth = pinHandler.getPinAuth(request.clientDataHash);
        }
        // Only local transports get the user ID passed through ByteUtils.encodeUserId; other
        // transports send the relying party's ID bytes unchanged.
        if (transport instanceof AbstractLocalTransport) {
            request.user.id = ByteUtils.encodeUserId(request.user.id);
        }

        // 第二步：下发请求，获取响应
        // 0x01: makeCredential
        byte[] respBytes = sendData(Command.COMMAND_MAKE_CREDENTIAL, request);
        // Rejects an empty reply or a nonzero first status byte before decoding, so decode only
        // sees successful replies.
        checkResponseStatus(respBytes);
        AuthenticatorMakeCredentialResponse resp = new AuthenticatorMakeCredentialResponse();
        try {
            resp.decode(respBytes);
        } catch (CborException e) {
            throw new AkException((byte) 16, e.toString());
        }

        // 第三步：把responsez转为返回浏览器的格式
        handleAttestationConveyance(resp, options.getAttestation());
        // handleAttestationConveyance has already run on resp, so a "none" preference is reflected
        // in the encoded attestation object built here.
        AuthenticatorAttestationResponse response = convertAttestationResponse(options, resp);
        FidoLogger.info("Fido2Processor", "register end: " + response);
        return response;
    }

    /**
     * 恢复出厂设置
     */
    public void reset() throws Fido2Exception, AkException {
        //检查是否系统预置应用或者有安全windows重置权限
        if (!FidoUtil.isSystemSignature(context, packageName) && !FidoUtil.hasCodebookPermission(context, packageName)) {
            FidoLogger.error("Fido2Processor", "no permission to reset: " + packageName);
            throw new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "no permission to reset");
        }
        // Only packages with a system signature or the codebook permission get past the check
        // above. The reset reply is not status-checked here; only transport errors surface.
        FidoLogger.info("Fido2Processor", "reset operate");
        // 0x07: reset
        sendCommand(Command.COMMAND_RESET);
        FidoLogger.info("Fido2Processor", "reset end");
    }

    /**
     * Sends a command with no CBOR parameters, as getInfo, reset and getNextAssertion need.
     */
    public final byte[] sendCommand(byte command) throws AkException {
        return sendData(command, null);
    }

    /**
     * Encoding or exchange failures reported as CborException by the transport are wrapped as
     * AkException with code 18; other AkExceptions from the transport pass through unchanged.
     */
    public final byte[] sendData(byte command, Request commandParam) throws AkException {
        FidoLogger.info("Fido2Processor", "sendData operate");
        try {
            return transport.exec(command, commandParam);
        } catch (CborException e) {
            FidoLogger.errorWithCause("Fido2Processor", "sendData CborException", e);
            throw new AkException((byte) 18, e.toString());
        }
    }

    public void setListener(UserInteraction listener) {
        this.listener = listener;
    }


    /**
     * Only local transports report such bytes; they are attached only when non-empty, so other
     * transports leave the response untouched.
     */
    public final void attachNotSupportAk(AuthenticatorResponse response) {
        if (response != null) {
            if (transport instanceof AbstractLocalTransport) {
                byte[] notSupportAkBytes = ((AbstractLocalTransport) transport).getNotSupportAk();
                if (notSupportAkBytes != null && notSupportAkBytes.length != 0) {
                    FidoLogger.debug("Fido2Processor", "notSupportAk:" + ByteUtils.toHex(notSupportAkBytes));
                    response.setNonSupportAk(notSupportAkBytes);
                }
            }
        }
    }

    /**
     * With several matching credentials the authenticator is drained with getNextAssertion before
     * the user picks one, so all assertions are already signed when the choice is made.
     */
    public final AuthenticatorAssertionResponse authenticate(PublicKeyCredentialRequestOptions options) throws Fido2Exception, AkException {
        FidoLogger.info("Fido2Processor", "authenticate operate");

        // 第一步：构建请求
        AuthenticatorGetAssertionRequest request = convertGetAssertionRequest(options);
        // Same PIN handling as register: pinAuth is bound to the clientDataHash of this request.
        if (pinVerified) {
            request.pinProtocol = 1;
            request.pinAuth = pinHandler.getPinAuth(request.clientDataHash);
        }
        // For QR-initiated requests, allowed credentials that list transports also get the internal transport
        if (transport instanceof QrInitiatedTransport) {
            // Descriptors with a null or empty transport list are left as they are; only lists
            // that already name transports gain INTERNAL, and it is added at most once.
            if (request.allowList != null && !request.allowList.isEmpty()) {
                for (PublicKeyCredentialDescriptor descriptor : request.allowList) {
                    if (descriptor.transports != null && !descriptor.transports.isEmpty()) {
                        if (!descriptor.transports.contains(AuthenticatorTransport.INTERNAL)) {
                            descriptor.transports.add(AuthenticatorTransport.INTERNAL);
                        }
                    }
                }
            }
        }
        // 第二步：下发请求，获取响应
        // 0x02: getAssertion
        byte[] respBytes = sendData(Command.COMMAND_GET_ASSERTION, request);
        // A nonzero status aborts before decoding; any decode failure, not only CBOR errors,
        // becomes AkException 16 here.
        checkResponseStatus(respBytes);
        // This first response carries numberOfCredentials, which sets how many more assertions to
        // fetch.
        AuthenticatorGetAssertionResponse resp = new AuthenticatorGetAssertionResponse();
        try {
            resp.decode(respBytes);
        } catch (Exception e) {
            throw new AkException((byte) 16, e.toString());
        }

        // 第四步：从手机中获取所有匹配的Credential，如果多于1个则弹出窗口供用户选择其中一个
        int numberOfCredentials = resp.object.numberOfCredentials;
        // A count of 0 or 1 skips selection and uses the first response as is.
        FidoLogger.info("Fido2Processor", "numberOfCredentials: " + numberOfCredentials);
        // The users and responses lists stay index-aligned so the index the user picks maps
        // straight to its response. For example, a count of 3 gives the first response at index 0
        // and two getNextAssertion replies at 1 and 2.
        if (numberOfCredentials > 1) {
            List<PublicKeyCredentialUserEntity> users = new ArrayList<>();
            List<AuthenticatorGetAssertionResponse> responses = new ArrayList<>();
            responses.add(resp);
            users.add(resp.object.user);
            // The first assertion is already in hand, so count minus one further commands are
            // sent.
            int remain = numberOfCredentials - 1;
            // Each next-assertion reply is status-checked and decoded like the first; a failure
            // stops the whole authentication.
            for (int i = 0; i < remain; i++) {
                // 0x08: getNextAssertion
                respBytes = sendCommand(Command.COMMAND_GET_NEXT_ASSERTION);
                checkResponseStatus(respBytes);
                resp = new AuthenticatorGetAssertionResponse();
                try {
                    resp.decode(respBytes);
                } catch (CborException e) {
                    throw new AkException((byte) 16, e.toString());
                }
                responses.add(resp);
                users.add(resp.object.user);
            }
            // Without a listener no choice is offered and the first response from getAssertion is
            // kept.
            if (listener != null) {
                // Blocks this worker thread until the user picks in the UI; the returned index is
                // used directly into responses.
                int index = selectCredential(users);
                resp = responses.get(index);
            }
        }

        // 第五步：把返回的response转为返回浏览器的格式
        AuthenticatorAssertionResponse response = convertAssertionResponse(request, resp);
        // The result comes from convertAssertionResponse, which returns null when the chosen
        // response has no decoded object.
        FidoLogger.info("Fido2Processor", "authenticate end");
        return response;
    }

    /**
     * The first byte of a reply is the authenticator status: zero means success. Any other value
     * is converted with ByteUtils.fromBcd and offset by 256 to form the error code, which keeps
     * these codes apart from byte-sized ones. A null or empty reply gets code 127.
     */
    public final void checkResponseStatus(byte[] respBytes) throws AkException {
        if ((null == respBytes) || respBytes.length == 0) {
            FidoLogger.error("Fido2Processor", "checkAkResponseStatus:Null");
            throw new AkException((byte) 127, "ta response null");
        } else if (respBytes[0] != 0) {
            FidoLogger.error("Fido2Processor", "checkAkResponseStatus:" + ByteUtils.toHex(new byte[]{respBytes[0]}));
            throw new AkException(ByteUtils.fromBcd(respBytes[0]) + 256);
        }
    }

    /**
     * Authentication for some Operations
     */
    public void verifyPin() throws AkException {
        // Cleared first so a failed or skipped verification never leaves an earlier true in place.
        pinVerified = false;

        // No PIN step when the authenticator does not report clientPin as true.
        if (authenticatorInfo.option == null || authenticatorInfo.option.clientPin == null
                || !authenticatorInfo.option.clientPin) {
            return;
        }

        // An authenticator reporting uv true handles user verification itself, so no client PIN is
        // collected.
        if (authenticatorInfo.option.uv != null && authenticatorInfo.option.uv) {
            return;
        }

        FidoLogger.info("Fido2Processor", "verify pin");
        // A PIN is needed but no UI is available to ask for it.
        if (listener == null) {
            throw new AkException((byte) 51);
        }
        // Written by the retry dialog callback and read after the semaphore wait; it starts true
        // and is overwritten on each wrong-PIN prompt.
        final AtomicBoolean requireVerify = new AtomicBoolean(true);
        // The loop ends only by break after a good PIN or by rethrowing; a wrong PIN repeats it as
        // long as the user agrees to retry.
        while (true) {
            // Blocks until the listener delivers the PIN from the main thread.
            String pin = getPin();
            try {
                // The shared secret is fetched before the PIN token because the token request
                // depends on it; both are redone on each attempt.
                this.pinHandler.getSharedSecret();
                this.pinHandler.getPinToken(pin);

                // Reached only when both PIN calls returned without throwing.
                listener.onPinVerified();
                break;
            } catch (AkException e) {
                // 0x31: PIN invalid
                if (e.getErrorCode() == 49) {
                    // The semaphore starts at zero so acquire waits until setResultAndRelease runs
                    // from the dialog callback.
                    Semaphore semaphore = new Semaphore(0);
                    // The callback result is cast to Boolean; true means try again, false ends the
                    // loop with the invalid-PIN error.
                    listener.confirmPinRetry(res -> setResultAndRelease(requireVerify, semaphore, (Boolean) res));
                    try {
                        semaphore.acquire();
                    } catch (InterruptedException ignored) {
                    }
                    // When the user declines, control falls through to rethrow the original
                    // exception.
                    if (requireVerify.get()) {
                        continue;
                    }
                } else if (e.getErrorCode() == 50) {
                    // 0x32: PIN blocked
                    Semaphore semaphore = new Semaphore(0);
                    // Waits only until the user dismisses the blocked notice; the blocked error is
                    // then rethrown.
                    listener.onPinBlocked(semaphore::release);
                    try {
                        semaphore.acquire();
                    } catch (InterruptedException ignored) {
                    }
                }

                // Every PIN failure other than an accepted retry ends here, including error codes
                // the branches above do not handle.
                throw e;
            }
        }

        // Set only after the successful break, so callers see true only when a PIN token was
        // obtained.
        pinVerified = true;
    }

    /**
     * Stores the value before releasing, so the waiting thread reads the callback's value once
     * acquire returns.
     */
    public static void setResultAndRelease(AtomicBoolean ref, Semaphore semaphore, Boolean result) {
        ref.set(result);
        semaphore.release();
    }

    /**
     * Helper
     */
    public final Boolean checkResidentKey(ResidentKeyRequirement residentKey, Boolean requireResidentKey) throws AkException {
        // Null when info is missing or the authenticator did not report rk, which this method
        // treats as unknown support.
        Boolean authenticatorRk = authenticatorInfo != null && authenticatorInfo.option != null
                ? authenticatorInfo.option.rk
                : null;
        FidoLogger.info("Fido2Processor", "checkRk authenticatorRk=" + authenticatorRk + ",residentKey=" + residentKey + ",requireResidentKey=" + requireResidentKey);
        // A residentKey value overrides the requireResidentKey flag. REQUIRED gives true,
        // PREFERRED follows what the authenticator reports, DISCOURAGED gives false.
        if (residentKey != null) {
            switch (residentKey) {
                case REQUIRED:
                    requireResidentKey = true;
                    break;
                case PREFERRED:
                    // Copies the authenticator's answer, so PREFERRED with rk true becomes true
                    // and with rk unreported becomes null.
                    requireResidentKey = authenticatorRk;
                    break;
                case DISCOURAGED:
                    requireResidentKey = false;
                    break;
                default:
                    requireResidentKey = null;
                    break;
            }
        } else if (requireResidentKey == null) {
            // Neither value was given, so the request leaves rk unset.
            return null;
        }
        // Requiring a resident key on an authenticator without rk support fails with error 43. For
        // example, REQUIRED with rk false throws, while REQUIRED with rk true returns true.
        if (Boolean.TRUE.equals(requireResidentKey)) {
            if (authenticatorRk == null || !authenticatorRk) {
                FidoLogger.error("Fido2Processor", "checkRk failed by authencicatorRk not support and request true");
                throw new AkException((byte) 43);
            }
        }
        // When the authenticator did not report rk the option is left unset (null), even if the
        // caller asked for false. For example, DISCOURAGED with rk unreported returns null.
        return authenticatorRk == null ? null : requireResidentKey;
    }

    /**
     * Maps the caller's preference onto the uv option: null means leave it unset, true asks for
     * verification, false declines it.
     */
    public final Boolean checkUserVerification(UserVerificationRequirement userVerification) throws AkException {
        if (userVerification == null) {
            return null;
        }
        // Null when the authenticator info or its options are missing, or uv was not reported.
        Boolean authenticatorUv = authenticatorInfo != null && authenticatorInfo.option != null
                ? authenticatorInfo.option.uv
                : null;
        Boolean result = null;
        switch (userVerification) {
            // Fails with error 43 unless the authenticator reports uv true.
            case REQUIRED:
                if (authenticatorUv != null && authenticatorUv) {
                    result = true;
                } else {
                    FidoLogger.error("Fido2Processor", "checkUv failed by authencicatorUv null and request required");
                    throw new AkException((byte) 43);
                }
                break;
            // Uses the reported value, so an authenticator with uv false yields false and one that
            // did not report uv yields null.
            case PREFERRED:
                if (authenticatorUv != null) {
                    result = authenticatorUv;
                }
                break;
            // Sends false only when the authenticator reports uv at all; otherwise the option
            // stays unset.
            case DISCOURAGED:
                if (authenticatorUv != null) {
                    result = false;
                }
                break;
            default:
                break;
        }
        // Any enum value not handled above also yields null.
        return result;
    }

    /**
     * Also fills clientDataJson as a side effect; convertAssertionResponse relies on that field
     * later in the same flow.
     */
    public final AuthenticatorGetAssertionRequest convertGetAssertionRequest(PublicKeyCredentialRequestOptions src) throws Fido2Exception, AkException {
        FidoLogger.info("Fido2Processor", "convertRequest");
        AuthenticatorGetAssertionRequest dst = new AuthenticatorGetAssertionRequest();

        // Passed through so the transport side can tell a discoverable-credential request from one
        // with an allow list.
        dst.isDiscoverCredential = src.isDiscoverCredential;
        // A hash supplied by the caller wins; the SHA-256 below runs only when it is null or
        // empty.
        dst.clientDataHash = src.getClientDataHash();
        // The JSON is built even when a hash was supplied, because the response must carry the
        // client data itself.
        clientDataJson = clientDataConverter.getClientData(src).getBytes();

        // Without a supplied hash the request signs over SHA-256 of the same bytes returned as
        // clientDataJson, keeping the two consistent.
        if (dst.clientDataHash == null || dst.clientDataHash.length == 0) {
            try {
                dst.clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataJson);
            } catch (NoSuchAlgorithmException e) {
                FidoLogger.errorWithCause("Fido2Processor", "convertRequest NoSuchAlgorithmException", e);
                throw new Fido2Exception(ClientStatus.UNKNOWN, e.toString());
            }
        }
        dst.rpId = src.getRpId();
        dst.allowList = src.getAllowList();
        // Extension conversion takes the authenticator info into account, so
        // ensureAuthenticatorInfo must have run first.
        dst.extensions = ExtensionsUtil.convertExtensions(authenticatorInfo, src.getExtensions());

        return dst;
    }

    /**
     * Like the assertion converter, this stores clientDataJson for convertAttestationResponse and
     * hashes it only when the caller gave no hash.
     */
    public final AuthenticatorMakeCredentialRequest convertMakeCredentialRequest(PublicKeyCredentialCreationOptions src) throws Fido2Exception, AkException {
        FidoLogger.info("Fido2Processor", "convertRequest");
        AuthenticatorMakeCredentialRequest dst = new AuthenticatorMakeCredentialRequest();
        // Built before the hash check because the fallback SHA-256 needs these bytes.
        clientDataJson = clientDataConverter.getClientData(src).getBytes();
        dst.clientDataHash = src.getClientDataHash();

        if (dst.clientDataHash == null || dst.clientDataHash.length == 0) {
            try {
                dst.clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataJson);
            } catch (NoSuchAlgorithmException e) {
                FidoLogger.errorWithCause("Fido2Processor", "convertRequest NoSuchAlgorithmException", e);
                throw new Fido2Exception(ClientStatus.UNKNOWN, e.toString());
            }
        }
        // Without authenticator selection criteria no options object is sent, leaving rk and uv to
        // the authenticator's defaults.
        if (src.getAuthenticatorSelection() != null) {
            dst.options = new AuthenticatorMakeCredentialRequest.MakeCredentialOption();

            AuthenticatorSelectionCriteria selection = src.getAuthenticatorSelection();
            // May throw error 43 before anything is sent when a resident key is required but
            // unsupported.
            dst.options.rk = checkResidentKey(selection.getResidentKey(), selection.isRequireResidentKey());
            // May also throw error 43 when verification is required and the authenticator does not
            // report uv true.
            dst.options.uv = checkUserVerification(selection.getUserVerification());
        }
        dst.rp = src.getRp();
        dst.user = src.getUser();
        dst.pubKeyCredParams = src.getPubKeyCredParams();
        dst.excludeList = src.getExcludeList();
        dst.extensions = ExtensionsUtil.convertExtensions(authenticatorInfo, src.getExtensions());

        return dst;
    }

    /**
     * Returns null when the response object is missing or the constructor throws. A failure after
     * construction, such as a bad devicePubKey string, is logged and the already built response is
     * returned without the device key.
     */
    public final AuthenticatorAssertionResponse convertAssertionResponse(AuthenticatorGetAssertionRequest request, AuthenticatorGetAssertionResponse src) {
        FidoLogger.info("Fido2Processor", "convertResponse");
        AuthenticatorAssertionResponse dst = null;
        // Without a decoded object there is nothing to convert.
        if (src != null && src.object != null) {
            byte[] credentialId = null;
            // Prefers the credential named by the authenticator; the single allow-list entry
            // covers replies that omit it.
            if (src.object.credential != null) {
                credentialId = src.object.credential.id;
            } else if (request.allowList != null && request.allowList.size() == 1) {
                credentialId = request.allowList.get(0).id;
            } else {
                FidoLogger.error("Fido2Processor", "convertResponse failed by credential null");
            }
            try {
                byte[] userHandle = null;
                // The user handle is returned only when userSelected is the Boolean.TRUE instance
                // and a user ID is present.
                if (src.object.userSelected == Boolean.TRUE && src.object.user != null && src.object.user.id != null) {
                    FidoLogger.info("Fido2Processor", "convertResponse set userHandle");
                    userHandle = src.object.user.id;
                }
                // clientDataJson here is the value set by convertGetAssertionRequest earlier in
                // this flow.
                dst = new AuthenticatorAssertionResponse(clientDataJson, src.object.authData,
                        src.object.signature, credentialId, userHandle);
                // devicePubKey arrives as a base64 string among unsigned outputs; other types are
                // ignored.
                if (src.object.unsignedExtensionOutputs != null) {
                    Object devicePubKey = src.object.unsignedExtensionOutputs.get("devicePubKey");
                    if (devicePubKey instanceof String) {
                        FidoLogger.info("Fido2Processor", "devicePubKey:" + devicePubKey);
                        dst.setDevicePubKey(ByteUtils.base64Decode((String) devicePubKey));
                    }
                }
            } catch (Exception e) {
                FidoLogger.error("Fido2Processor", "convertResponse failed by decode!");
            }
        } else {
            FidoLogger.error("Fido2Processor", "convertResponse failed null");
        }
        return dst;
    }

    /**
     * Any exception while building the result discards it and returns null, unlike the assertion
     * converter, which keeps a partly built response.
     */
    public final AuthenticatorAttestationResponse convertAttestationResponse(PublicKeyCredentialCreationOptions creationOptions, AuthenticatorMakeCredentialResponse src) {
        FidoLogger.info("Fido2Processor", "convertResponse");
        AuthenticatorAttestationResponse dst = null;
        if (src != null && src.object != null) {
            try {
                // The attestation object is re-encoded with encodeServer, so a format already
                // replaced by handleAttestationConveyance shows up here.
                dst = new AuthenticatorAttestationResponse(clientDataJson, src.object.encodeServer(), src.object.authData.getAttData().credentialId);
                FidoLogger.debug("Fido2Processor", "attestationObj:" + Base64.encodeToString(src.object.encodeServer(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                FidoLogger.debug("Fido2Processor", "clientDataJson:" + Base64.encodeToString(clientDataJson, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                FidoLogger.debug("Fido2Processor", "credentialId:" + Base64.encodeToString(src.object.authData.getAttData().credentialId, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                // Raw authenticator data is exposed separately as well as inside the attestation
                // object.
                if (src.object.authData != null) {
                    dst.setAuthenticatorData(src.object.authData.encode());
                }
                // For provider requests, also expose the public key taken from the authenticator data
                if (requestSource == RequestSource.PROVIDER && !Fido2IntentHandler.isCheckSupportRequest(creationOptions) &&
                        !Fido2IntentHandler.hasGmKeyExtension(creationOptions)) {
                    // The public key and algorithm are set only when every step of this chain is
                    // non-null; otherwise both stay unset without failing the response.
                    if (src.object.authData != null && src.object.authData.getAttData() != null
                            && src.object.authData.getAttData().getPublicKey() != null
                            && src.object.authData.getAttData().getPublicKey().convertPubkey() != null
                            && src.object.authData.getAttData().getPublicKey().getAlg() != null) {
                        dst.setPublicKeyDer(src.object.authData.getAttData().getPublicKey().convertPubkey().getEncoded());
                        dst.setAlgo(src.object.authData.getAttData().getPublicKey().getAlg().encodeToInt());
                    }
                }
                // Transports and attachment come from the transport that served this request, not
                // from the authenticator reply.
                dst.setTransports(transport.getTransports());
                dst.setAuthenticatorAttachment(transport.getAuthenticatorAttachment().toString());
                if (src.object.unsignedExtensionOutputs != null) {
                    Object devicePubKeyObj = src.object.unsignedExtensionOutputs.get("devicePubKey");
                    if (devicePubKeyObj instanceof String) {
                        FidoLogger.info("Fido2Processor", "devicePubKey:" + devicePubKeyObj);
                        dst.setDevicePubKey(ByteUtils.base64Decode((String) devicePubKeyObj));
                    }
                }
            } catch (Exception e) {
                // Clears any partly built response so callers never receive one missing required
                // fields.
                FidoLogger.error("Fido2Processor", "convertResponse failed: " + e);
                dst = null;
            }
        } else {
            FidoLogger.error("Fido2Processor", "convertResponse failed null");
        }
        return dst;
    }

    /**
     * The reply is status-checked, so a nonzero authenticator status surfaces as AkException;
     * nothing is returned on success.
     */
    public final void deleteCredentials(DeleteOptions options) throws AkException {
        FidoLogger.info("Fido2Processor", "delete operate");
        // A blank rpId or an empty credential list is rejected with error 2 before any command is
        // sent.
        if (TextUtils.isEmpty(options.getRpId()) || options.getCredentials() == null || options.getCredentials().size() == 0) {
            throw new AkException((byte) 2, "rpId or credentials cannot be empty");
        }

        AuthenticatorDeleteCredentialRequest commandParam = new AuthenticatorDeleteCredentialRequest();
        commandParam.rpId = options.getRpId();
        commandParam.credentials = new ArrayList<>();
        // Each ID is given as base64 text and decoded to raw bytes for the command; a single
        // undecodable ID stops the whole deletion.
        for (String id : options.getCredentials()) {
            commandParam.credentials.add(ByteUtils.base64Decode(id));
        }
        // 0x61: delete credential
        byte[] respBytes = sendData(Command.COMMAND_DELETE_CREDENTIAL, commandParam);
        // Only the status byte matters; the rest of the reply is not read.
        checkResponseStatus(respBytes);
        FidoLogger.info("Fido2Processor", "delete end");
    }

    /**
     * Returns true for cached info without contacting the authenticator again.
     */
    public boolean ensureAuthenticatorInfo() throws AkException {
        if (authenticatorInfo != null) {
            return true;
        }

        AuthenticatorGetInfoResponse info = getInfo();
        // Caches the info only for a zero status with a decoded object, so a failed attempt is
        // retried on the next call.
        if (info.status == 0 && info.object != null) {
            authenticatorInfo = info.object;
            return true;
        } else {
            FidoLogger.error("Fido2Processor", "get authenticator info failed by null");
            // False rather than an exception, so processRequest can try the U2F path.
            return false;
        }
    }

    /**
     * Commands
     */

    public final AuthenticatorCredentialListResponse getCredentialList(GetCredentialListOptions options) throws AkException {
        FidoLogger.info("Fido2Processor", "getCredentialList operate");

        // Explicit credential IDs take precedence over a user ID; with neither, only rpId is sent.
        AuthenticatorGetCredentialRequest commandParam = new AuthenticatorGetCredentialRequest();
        commandParam.rpId = options.getRpId();
        if (options.getCredentials() != null && !options.getCredentials().isEmpty()) {
            commandParam.credentials = new ArrayList<>();
            for (String id : options.getCredentials()) {
                commandParam.credentials.add(ByteUtils.base64Decode(id));
            }
        } else if (options.getUserId() != null) {
            // Used only when no credential IDs were given.
            commandParam.userId = options.getUserId();
        }
        // 0x60: get credential list
        byte[] respBytes = sendData(Command.COMMAND_GET_CREDENTIAL, commandParam);
        // The raw reply, status byte included, is handed to the response constructor without
        // checkResponseStatus.
        AuthenticatorCredentialListResponse resp = new AuthenticatorCredentialListResponse(respBytes);
        FidoLogger.info("Fido2Processor", "getCredentialList end");
        return resp;
    }

    /**
     * Written by the main-thread selection callback and read by the waiting worker, hence
     * volatile.
     */
    public volatile int selectedIndex;

    /**
     * Blocks the calling worker thread until the listener reports a choice and returns that index.
     */
    public final int selectCredential(List<PublicKeyCredentialUserEntity> users) {
        FidoLogger.info("Fido2Processor", "getCredentialSelect start");

        final Handler handler = new Handler(Looper.getMainLooper());
        // Calling from the main thread would deadlock: the posted dialog could never run while
        // this thread waits on the semaphore.
        if (handler.getLooper().isCurrentThread()) {
            throw new IllegalThreadStateException("Must run in working thread");
        }

        // Reset to 0 so the first credential is chosen if the wait ends without a callback.
        selectedIndex = 0;
        final Semaphore semaphore = new Semaphore(0);
        // The dialog is shown on the main looper; the callback releases the semaphore after
        // storing the index.
        handler.post(() -> showCredentialSelect(users, semaphore));
        try {
            semaphore.acquire();
        } catch (InterruptedException ignored) {
        }

        FidoLogger.info("Fido2Processor", "getCredentialSelect end");
        // Not range-checked here; authenticate uses it directly as an index into its list.
        return selectedIndex;
    }

    /**
     * No status check before decoding; ensureAuthenticatorInfo decides success from the decoded
     * status.
     */
    public final AuthenticatorGetInfoResponse getInfo() throws AkException {
        FidoLogger.info("Fido2Processor", "getInfo operate");
        // 0x04: getInfo
        byte[] respBytes = sendCommand(Command.COMMAND_GET_INFO);
        AuthenticatorGetInfoResponse resp = new AuthenticatorGetInfoResponse();
        // Decoding errors propagate to the caller unchanged.
        resp.decode(respBytes);
        FidoLogger.info("Fido2Processor", "getInfo end");
        return resp;
    }

    /**
     * User Interaction
     */
    public volatile String pin;

    /**
     * Blocks the calling worker thread until the listener returns a PIN and returns that PIN.
     */
    public final String getPin() {
        FidoLogger.info("Fido2Processor", "getPin start");

        final Handler handler = new Handler(Looper.getMainLooper());
        // Same rule as selectCredential: waiting on the main thread would stop the posted request
        // from ever running.
        if (handler.getLooper().isCurrentThread()) {
            throw new IllegalThreadStateException("Must run in working thread");
        }

        // Cleared so a PIN from an earlier prompt is never returned again.
        pin = null;
        final Semaphore semaphore = new Semaphore(0);
        // The listener is called on the main thread; onPinEntered stores the value and releases
        // this wait.
        handler.post(() -> requestPin(semaphore));
        try {
            semaphore.acquire();
        } catch (InterruptedException ignored) {
        }

        FidoLogger.info("Fido2Processor", "getPin end");
        // May be null if the wait ended before the listener answered.
        return pin;
    }

    /**
     * Stores the PIN before releasing, so the waiting thread reads the new value once acquire
     * returns.
     */
    public final void onPinEntered(Semaphore semaphore, String pin) {
        this.pin = pin;
        semaphore.release();
    }

    /**
     * Runs on the main thread; the callback result is cast to String, so the listener must return
     * text.
     */
    public final void requestPin(Semaphore semaphore) {
        FidoLogger.info("Fido2Processor", "getPin run");
        listener.requestPin(res -> onPinEntered(semaphore, (String) res));
    }

    /**
     * Unboxes the result, so the listener must return a non-null Integer.
     */
    public final void onCredentialSelected(Semaphore semaphore, Integer res) {
        FidoLogger.info("Fido2Processor", "getCredentialSelect end " + res);
        selectedIndex = res;
        semaphore.release();
    }

    /**
     * Runs on the main thread; the listener receives the users in the same order as the collected
     * assertions.
     */
    public final void showCredentialSelect(List<PublicKeyCredentialUserEntity> users, Semaphore semaphore) {
        FidoLogger.info("Fido2Processor", "getCredentialSelect run");
        listener.requestCredentialSelection(users, res -> onCredentialSelected(semaphore, (Integer) res));
    }

    /**
     * Only the NONE preference changes anything; other preferences keep the authenticator's own
     * attestation.
     */
    public final void handleAttestationConveyance(AuthenticatorMakeCredentialResponse mcResponse, AttestationConveyancePreference attestationPreference) {
        FidoLogger.info("Fido2Processor", "handleAttestationConveyance");
        // Failed or missing responses are left alone.
        if (mcResponse == null || mcResponse.status != 0) {
            return;
        }

        if (attestationPreference == null) {
            return;
        }

        switch (attestationPreference) {
            case NONE: {
                FidoLogger.info("Fido2Processor", "handleAttestationConveyance none");
                if (mcResponse.object != null) {
                    // Replaces the format and statement in place, so convertAttestationResponse
                    // encodes a "none" attestation.
                    mcResponse.object.fmt = "none";
                    mcResponse.object.attStmt = new NoneAttestationStatement();
                }
                break;
            }
            // Other preferences fall through with no change.
            default:
        }
    }

    /**
     * Callbacks
     */
    public interface UserInteraction {
        /**
         * The result passed back must be a Boolean: true retries PIN entry, false gives up.
         */
        void confirmPinRetry(ResultCallback onResult);

        /**
         * The Runnable must be run once the user has seen the notice, or verifyPin waits forever.
         */
        void onPinBlocked(Runnable onDone);

        /**
         * Called on the thread running verifyPin after a PIN token was obtained.
         */
        void onPinVerified();

        /**
         * The result must be an Integer index into the given list.
         */
        void requestCredentialSelection(List<PublicKeyCredentialUserEntity> credentials, ResultCallback onSelection);

        /**
         * The result must be the entered PIN as a String.
         */
        void requestPin(ResultCallback onResult);
    }

    /**
     * Single callback shape shared by all listener prompts; each caller casts the result to the
     * type it expects.
     */
    public interface ResultCallback {
        void onResult(Object result);
    }
}
