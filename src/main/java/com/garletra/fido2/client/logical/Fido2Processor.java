/*
 * Drives a FIDO2 authenticator through an ITransport, and falls back to the U2F processor when
 * GetInfo does not return a success status with an info object. process first loads the
 * authenticator info, then checkPin decides whether a PIN token is needed, then it dispatches to
 * register, authenticate or reset according to the concrete request type. Register and
 * authenticate both follow the same path: build a CTAP request from the client data hash and
 * options, prefix it with a one-byte command, send it, decode the reply, check its status and
 * convert it into a client-level response. Fields carry state between these calls:
 * authenticatorInfo and supportExtensions from the last GetInfo, needPin from checkPin, and
 * clientDataJson from the last convertRequest, which the matching convertResponse reuses.
 */
package com.garletra.fido2.client.logical;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.Fido2Constants;
import com.garletra.fido2.client.logical.transport.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetInfoResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialResponse;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.NoneAttestationStatement;
import com.garletra.fido2.param.client.AuthenticatorAssertionResponse;
import com.garletra.fido2.param.client.AuthenticatorAttestationResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.fido2.param.model.UserVerificationRequirement;
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * fido2操作类
 */
public class Fido2Processor implements ITransport.IConnect {
    private static final String TAG = "Fido2Processor";

    /**
     * Passed to the transport at init and used by the local credential cache when saving or
     * clearing entries.
     */
    private final Context ctx;
    // 与认证器通信的传输通道
    private final ITransport mTransport;
    // 上次操作的客户端数据的json格式
    private byte[] clientDataJson = null;
    // 客户端数据
    private ClientDataProcessor clientDataProcessor = null;
    /**
     * Gets the shared secret and pin token in checkPin, then computes pinAuth over the client data
     * hash for register and authenticate.
     */
    private ClientPin clientPin = null;
    /**
     * Supplies the PIN and the user's choice among several credentials. It may be null: checkPin
     * then throws when a PIN is required, and authenticate keeps the last assertion it received.
     */
    private IProcessorCallback mProcessorCallback;
    // 芯片信息
    private GetInfoObject authenticatorInfo = null;
    /**
     * Used only when getAuthenticatorInfo returns false. It shares this processor's transport and
     * client data processor.
     */
    private U2FProcessor u2FProcessor = null;
    /**
     * Set by checkPin and true only after a pin token was obtained. When it is true, register and
     * authenticate add pinProtocol 1 and a pinAuth to their requests.
     */
    private boolean needPin;

    /**
     * Extension identifiers from the last successful GetInfo. While this is null, request
     * extensions are not forwarded at all.
     */
    private List<String> supportExtensions = null;

    /**
     * The callback is read when checkPin and authenticate run, so it can be set any time before
     * process.
     */
    public void setmProcessorCallback(IProcessorCallback callback) {
        this.mProcessorCallback = callback;
    }

    /**
     * The transport is initialised with this object as its IConnect listener before the helpers
     * are built. ClientPin and U2FProcessor are then given the same transport, so every command
     * shares one channel.
     */
    public Fido2Processor(Context ctx, ITransport transport) throws AkException {
        this.ctx = ctx;
        this.mTransport = transport;
        transport.init(ctx, this);
        clientPin = new ClientPin(transport);
        clientDataProcessor = new ClientDataProcessor(ctx);
        u2FProcessor = new U2FProcessor(this.mTransport, clientDataProcessor);
    }

    /**
     * Requires authenticatorInfo to be loaded first, as process does through getAuthenticatorInfo.
     * needPin is cleared on each call so a previous operation's state does not carry over. A PIN
     * is requested only when option.clientPin is TRUE; a null or false value leaves needPin false.
     * When option.uv is also TRUE, it returns before asking for a PIN.
     */
    public void checkPin() throws AkException {
        needPin = false;
        if (authenticatorInfo.option != null && authenticatorInfo.option.clientPin != null
                && authenticatorInfo.option.clientPin) {
            // 认证器支持内部用户验证(uv)时无需pin
            if (authenticatorInfo.option.uv != null && authenticatorInfo.option.uv)
                return;
            FidoLogger.debug(TAG, "verify pin");
            String pin;
            // Without a callback there is no way to get the PIN, so the operation stops with an
            // AkException.
            if (mProcessorCallback != null) {
                pin = mProcessorCallback.getPin();
            } else {
                throw new AkException((short) 51);
            }

            // The shared secret is requested before the pin token. needPin becomes true only if
            // both calls return without throwing.
            clientPin.getSharedSecret();
            clientPin.getPinToken(pin);
            needPin = true;
        }
    }

    /**
     * A null GetInfo reply throws. A nonzero status, or status 0 with no info object, returns
     * false, which process treats as a U2F device. On success it caches the info and its extension
     * list for the later checkUv, checkRk and extension filtering.
     */
    private boolean getAuthenticatorInfo() throws AkException {
        AuthenticatorGetInfoResponse authenticatorGetInfoResponse = getInfo();
        if (authenticatorGetInfoResponse == null) {
            FidoLogger.error(TAG, "get authenticator info failed com.garletra.fido2.ak exception");
            throw new AkException((short) 127);
        }

        if (authenticatorGetInfoResponse.status == 0) {
            authenticatorInfo = authenticatorGetInfoResponse.object;
            if (authenticatorInfo == null) {
                FidoLogger.error(TAG, "get authenticator info failed by null");
                return false;
            }
            supportExtensions = authenticatorInfo.extensions;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every call re-reads the authenticator info and re-checks the PIN, so each request works from
     * fresh state.
     */
    public AuthenticatorResponse process(RequestOptions request)
            throws AkException {
        FidoLogger.debug(TAG, "process");
        AuthenticatorResponse akResponse = null;
        boolean fido2 = getAuthenticatorInfo();
        if (fido2) {
            FidoLogger.debug(TAG, "process fido2");

            // Runs before the request type is examined, so a ResetOptions request can also ask for
            // a PIN.
            checkPin();

            // The three type checks are separate ifs. A request matching none of them returns null
            // instead of failing.
            if (request instanceof PublicKeyCredentialCreationOptions) {
                akResponse = register((PublicKeyCredentialCreationOptions) request);
            }
            if (request instanceof PublicKeyCredentialRequestOptions) {
                akResponse = authenticate((PublicKeyCredentialRequestOptions) request);
            }
            if (request instanceof ResetOptions) {
                reset();
                akResponse = new AuthenticatorResponse();
            }
        } else {
            // The U2F version probe decides the fallback. If that also fails, the request is
            // rejected with an AkException.
            boolean u2f = this.u2FProcessor.getVersion();
            if (u2f) {
                FidoLogger.debug(TAG, "process u2f");
                akResponse = this.u2FProcessor.process(request);
            } else {
                throw new AkException((short) 127);
            }
        }

        return akResponse;
    }

    /**
     * The client data string is turned into bytes with the platform default charset, and those
     * bytes are hashed with SHA-256. The bytes are kept in clientDataJson so convertResponse can
     * return exactly what was hashed. It returns null if SHA-256 is unavailable.
     */
    private AuthenticatorMakeCredentialRequest convertRequest(
            PublicKeyCredentialCreationOptions request) throws AkException {
        Log.d(TAG, "convertRequest");
        AuthenticatorMakeCredentialRequest akRequest = new AuthenticatorMakeCredentialRequest();
        String clientData = clientDataProcessor.getClientData(request);
        clientDataJson = clientData.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            akRequest.clientDataHash = md.digest(clientDataJson);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "hash encodeBytes failed!!!");
            return null;
        }
        // Options are built only when the request has selection criteria. checkRk and checkUv can
        // throw before anything is sent to the authenticator.
        if (request.getAuthenticatorSelection() != null) {
            akRequest.options = new AuthenticatorMakeCredentialRequest.MakeCredentialOption();
            AuthenticatorSelectionCriteria asc = request
                    .getAuthenticatorSelection();
            akRequest.options.rk = checkRk(asc.isRequireResidentKey());
            akRequest.options.uv = checkUv(asc.getUserVerification());
        }
        akRequest.rp = request.getRp();
        akRequest.user = request.getUser();
        akRequest.pubKeyCredParams = request.getPubKeyCredParams();
        akRequest.excludeList = request.getExcludeList();

        // Forwards only the keys the authenticator listed, and only Boolean, Integer, byte[] or
        // String values; other values are silently dropped. Example: the request has {a:1,
        // b:true}, and the authenticator supports only [a], so the result is {a:1}. If none of the
        // keys match, extensions is still set, to an empty map.
        if (supportExtensions != null && request.getExtensions() != null) {
            akRequest.extensions = new HashMap<>();
            Map<String, Object> requestExtensions = request.getExtensions();
            Set<Map.Entry<String, Object>> setEntry = requestExtensions.entrySet();
            Iterator<Map.Entry<String, Object>> it = setEntry.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                if (supportExtensions.contains(key)) {
                    if (value != null && value instanceof Boolean) {
                        akRequest.extensions.put(key, (boolean) value);
                    }
                    if (value != null && value instanceof Integer) {
                        akRequest.extensions.put(key, (int) value);
                    }
                    if (value != null && value instanceof byte[]) {
                        akRequest.extensions.put(key, (byte[]) value);
                    }
                    if (value != null && value instanceof String) {
                        akRequest.extensions.put(key, (String) value);
                    }
                }
            }
        }
        return akRequest;
    }

    /**
     * Builds the client response from clientDataJson, the server encoding of the attestation
     * object and the credential id in the attested credential data. The authenticator data is then
     * set from authData.encode(). Any exception here gives null instead of propagating.
     */
    private AuthenticatorAttestationResponse convertResponse(
            AuthenticatorMakeCredentialResponse akResponse) {
        FidoLogger.debug(TAG, "convertResponse");
        AuthenticatorAttestationResponse response = null;
        if (akResponse != null && akResponse.object != null) {
            try {
                response = new AuthenticatorAttestationResponse(clientDataJson,
                        akResponse.object.encodeServer(),
                        akResponse.object.authData.getAttData().credentialId);
                FidoLogger.debug(TAG, "attestationObj:"
                        + Base64.encodeToString(akResponse.object.encodeServer(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                FidoLogger.debug(TAG, "clientDataJson:" + Base64.encodeToString(clientDataJson, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                FidoLogger.debug(TAG, "credentialId:" + Base64.encodeToString(akResponse.object.authData.getAttData().credentialId, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                response.setAuthenticatorData(akResponse.object.authData
                        .encode());
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
        } else {
            Log.d(TAG, "convertResponse failed null");
        }
        return response;
    }

    /**
     * Steps: convert the options, add pinAuth if needed, CBOR-encode, send MakeCredential, decode,
     * check the status, apply the attestation preference, convert the reply and update the local
     * cache.
     */
    public AuthenticatorAttestationResponse register(
            PublicKeyCredentialCreationOptions request) throws AkException {
        FidoLogger.debug(TAG, "register operate");
        byte[] recvData;
        // 转换为认证器请求
        AuthenticatorMakeCredentialRequest akRequest = convertRequest(request);
        byte[] sendData;
        if (needPin) {
            // pinAuth is computed over the same clientDataHash that goes in the request, using the
            // pin token obtained in checkPin.
            akRequest.pinProtocol = 1;
            akRequest.pinAuth = clientPin.getPinAuth(akRequest.clientDataHash);
        }
        try {
            sendData = akRequest.encode();
        } catch (CborException e) {
            FidoLogger.debugWithCause(TAG, "register parameter err", e);

            throw new AkException(Fido2Constants.PROCESS_ERR_PARAM);
        }
        // An encoding that produces no bytes is rejected, because sendData would otherwise send
        // the command byte alone.
        if (sendData == null || sendData.length == 0) {
            FidoLogger.debug(TAG, "register parameter err with data empty");
            throw new AkException(Fido2Constants.PROCESS_ERR_PARAM);
        }

        // authenticatorMakeCredential
        recvData = sendData(Command.COMMAND_MAKE_CREDENTIAL, sendData);

        // 解析认证器的返回数据
        AuthenticatorMakeCredentialResponse akResponse = new AuthenticatorMakeCredentialResponse();
        try {
            // Any decode failure, not only a CBOR error, becomes an AkException.
            akResponse.decode(recvData);
        } catch (Exception e) {
            e.printStackTrace();
            FidoLogger.errorWithCause(TAG, "decode attestationobject failed", e);
            throw new AkException((short) 16);
        }
        // A nonzero authenticator status is passed through ByteUtils.fromBcd and thrown as the
        // exception code.
        if (akResponse.status != 0) {
            throw new AkException((short) ByteUtils.fromBcd(akResponse.status));
        }
        // 按attestation偏好处理返回结果
        handleAttestationConveyance(akResponse, request.getAttestation());
        // Runs after handleAttestationConveyance, so a NONE preference is already reflected in the
        // encoded attestation object.
        AuthenticatorAttestationResponse response = convertResponse(akResponse);
        // Saves the credential id only when a response was produced; a null response from
        // convertResponse is skipped.
        localCacheSave(response);
        FidoLogger.debug(TAG, "register end");
        return response;
    }

    /**
     * Follows the same hashing and extension filtering as the creation variant. No options are
     * built here; only rpId and allowList are copied from the request.
     */
    private AuthenticatorGetAssertionRequest convertRequest(
            PublicKeyCredentialRequestOptions request) throws AkException {
        Log.d(TAG, "convertRequest");
        AuthenticatorGetAssertionRequest akRequest = new AuthenticatorGetAssertionRequest();
        String clientData = clientDataProcessor.getClientData(request);
        clientDataJson = clientData.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            akRequest.clientDataHash = md.digest(clientDataJson);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "hash encodeBytes failed!!!");
            return null;
        }
        akRequest.rpId = request.getRpId();
        akRequest.allowList = request.getAllowList();

        if (supportExtensions != null && request.getExtensions() != null) {
            akRequest.extensions = new HashMap<>();
            Map<String, Object> requestExtensions = request.getExtensions();
            Set<Map.Entry<String, Object>> setEntry = requestExtensions.entrySet();
            Iterator<Map.Entry<String, Object>> it = setEntry.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                if (supportExtensions.contains(key)) {
                    if (value != null && value instanceof Boolean) {
                        akRequest.extensions.put(key, (boolean) value);
                    }
                    if (value != null && value instanceof Integer) {
                        akRequest.extensions.put(key, (int) value);
                    }
                    if (value != null && value instanceof byte[]) {
                        akRequest.extensions.put(key, (byte[]) value);
                    }
                    if (value != null && value instanceof String) {
                        akRequest.extensions.put(key, (String) value);
                    }
                }
            }
        }
        return akRequest;
    }

    /**
     * Picks the credential id as follows: the one the authenticator returned; failing that, the
     * only entry of a single-element allowList; otherwise null. Example: the reply has no
     * credential and the allowList has two entries, so the id is null. The response is still
     * built.
     */
    private AuthenticatorAssertionResponse convertResponse(
            AuthenticatorGetAssertionRequest akRequest,
            AuthenticatorGetAssertionResponse akResponse) {
        Log.d(TAG, "convertResponse");
        AuthenticatorAssertionResponse response = null;
        if (akResponse != null && akResponse.object != null) {
            byte[] credentialID = null;
            if (akResponse.object.credential != null) {
                credentialID = akResponse.object.credential.id;
            } else {
                if (akRequest.allowList != null && akRequest.allowList.size() == 1) {
                    credentialID = akRequest.allowList.get(0).id;
                } else {
                    Log.d(TAG, "convertResponse failed by credential null");
                }
            }
            try {
                response = new AuthenticatorAssertionResponse(clientDataJson,
                        akResponse.object.authData,
                        akResponse.object.signature, credentialID);
            } catch (Exception e) {
                Log.d(TAG, "convertResponse failed by decode!");
                e.printStackTrace();
                response = null;
            }
        } else {
            Log.d(TAG, "convertResponse failed null");
        }
        return response;
    }

    /**
     * Same send-and-decode path as register, plus a loop that collects further assertions when the
     * authenticator reports more than one credential.
     */
    public AuthenticatorAssertionResponse authenticate(
            PublicKeyCredentialRequestOptions request) throws AkException {
        FidoLogger.debug(TAG, "authenticate operate");
        byte[] recvData;
        // 转换为认证器请求
        AuthenticatorGetAssertionRequest akRequest = convertRequest(request);

        byte[] sendData;
        if (needPin) {
            akRequest.pinProtocol = 1;
            // pinAuth用于sdk与认证器之间的pinToken认证
            akRequest.pinAuth = clientPin.getPinAuth(akRequest.clientDataHash);
        }
        try {
            sendData = akRequest.encode();
        } catch (CborException e) {
            FidoLogger.debugWithCause(TAG, "authenticate parameter err", e);
            throw new AkException(Fido2Constants.PROCESS_ERR_PARAM);
        }
        if (sendData == null || sendData.length == 0) {
            FidoLogger.debug(TAG, "authenticate parameter err with data empty");
            throw new AkException(Fido2Constants.PROCESS_ERR_PARAM);
        }
        // authenticatorGetAssertion
        recvData = sendData(Command.COMMAND_GET_ASSERTION, sendData);

        // 解析认证器的返回数据
        AuthenticatorGetAssertionResponse akResponse = new AuthenticatorGetAssertionResponse();
        try {
            akResponse.decode(recvData);
        } catch (Exception e) {
            e.printStackTrace();
            FidoLogger.errorWithCause(TAG, "decode assertion failed", e);
            throw new AkException((short) 16);
        }
        if (akResponse.status != 0) {
            throw new AkException((short) ByteUtils.fromBcd(akResponse.status));
        }
        // Example: numberOfCredentials is 3. The loop runs for i = 0 and 1, sending two
        // GetNextAssertion commands, so both lists end up with three entries in the order the
        // authenticator returned them.
        if (akResponse.object.numberOfCredentials > 1) {
            List<PublicKeyCredentialUserEntity> users = new ArrayList<>();
            List<AuthenticatorGetAssertionResponse> responses = new ArrayList<>();
            responses.add(akResponse);
            users.add(akResponse.object.user);
            for (int i = 0; i < akResponse.object.numberOfCredentials - 1; i++) {
                // authenticatorGetNextAssertion
                recvData = sendData(Command.COMMAND_GET_NEXT_ASSERTION);
                akResponse = new AuthenticatorGetAssertionResponse();
                try {
                    akResponse.decode(recvData);
                } catch (Exception e) {
                    e.printStackTrace();
                    FidoLogger.errorWithCause(TAG, "decode assertion failed", e);
                    throw new AkException((short) 16);
                }
                if (akResponse.status != 0) {
                    throw new AkException((short) ByteUtils.fromBcd(akResponse.status));
                }
                responses.add(akResponse);
                users.add(akResponse.object.user);
            }
            // The callback's return value is used directly as an index into responses. A value
            // outside 0 to size-1 makes get throw IndexOutOfBoundsException. Without a callback,
            // the last assertion received is used.
            if (mProcessorCallback != null) {
                int select = mProcessorCallback.getCredentialSelect(users);
                akResponse = responses.get(select);
            }
        }

        // The request is passed along so its allowList can supply the credential id when the
        // authenticator omits it.
        AuthenticatorAssertionResponse response = convertResponse(akRequest,
                akResponse);

        FidoLogger.debug(TAG, "authenticate end");
        return response;
    }

    /**
     * Sends the bare command byte and decodes whatever comes back. Checking the status is left to
     * the caller.
     */
    public AuthenticatorGetInfoResponse getInfo() throws AkException {
        FidoLogger.debug(TAG, "getinfo operate");
        // authenticatorGetInfo
        byte[] recvData = sendData(Command.COMMAND_GET_INFO);

        AuthenticatorGetInfoResponse akResponse = new AuthenticatorGetInfoResponse();
        akResponse.decode(recvData);
        FidoLogger.debug(TAG, "getinfo end");
        return akResponse;
    }

    /**
     * Sends a one-byte command and ignores the reply.
     */
    public void cancel() throws AkException {
        FidoLogger.debug(TAG, "cancel operate");
        // authenticatorCancel
        sendData(Command.COMMAND_CANCEL);
        FidoLogger.debug(TAG, "cancel end");
    }

    /**
     * The local cache is cleared only after the reset command returns. If sendData throws, the
     * cache is left as it was.
     */
    public void reset() throws AkException {
        FidoLogger.debug(TAG, "reset operate");
        // authenticatorReset
        sendData(Command.COMMAND_RESET);
        localCacheReset();
        FidoLogger.debug(TAG, "reset end");
    }

    /**
     * The request is encoded, sent as a ClientPIN command, decoded and status-checked. A CBOR
     * decode error and a nonzero status raise different AkException codes.
     */
    public AuthenticatorClientPinResponse clientPin(
            AuthenticatorClientPinRequest akRequest) throws AkException {
        byte[] recvData;
        byte[] sendData;
        try {
            sendData = akRequest.encode();
        } catch (CborException e) {
            FidoLogger.debugWithCause(TAG, "clientPin parameter err", e);
            throw new AkException(Fido2Constants.PROCESS_ERR_PARAM);
        }
        if (sendData == null || sendData.length == 0) {
            FidoLogger.debug(TAG, "clientPin parameter err with data empty");
            throw new AkException(Fido2Constants.PROCESS_ERR_PARAM);
        }

        // authenticatorClientPIN
        recvData = sendData(Command.COMMAND_CLIENT_PIN, sendData);

        AuthenticatorClientPinResponse akResponse = new AuthenticatorClientPinResponse();
        try {
            akResponse.decode(recvData);
        } catch (CborException e) {
            e.printStackTrace();
            throw new AkException((short) 4096);
        }
        if (akResponse.status != 0) {
            throw new AkException((short) ByteUtils.fromBcd(akResponse.status));
        }

        return akResponse;
    }

    /**
     * Passing null makes the frame consist of the command byte alone.
     */
    private byte[] sendData(byte command) throws AkException {
        return sendData(command, null);
    }

    /**
     * Frames a message as the command byte followed by the encoded payload. Example: command c
     * with a 3-byte payload gives the 4-byte array [c, d0, d1, d2]. Null or empty data gives [c].
     */
    private byte[] sendData(byte command, byte[] data) throws AkException {
        FidoLogger.debug(TAG, "sendData operate");
        byte[] send;
        if (data != null && data.length != 0) {
            ByteBuffer buf = ByteBuffer.allocate(1 + data.length);
            buf.put(command);
            buf.put(data);
            send = buf.array();
        } else {
            send = new byte[1];
            send[0] = command;
        }

        byte[] recv = sendData(send);
        FidoLogger.debug(TAG, "sendData end");
        return recv;
    }

    /**
     * 与认证器通信
     */
    private byte[] sendData(byte[] data) throws AkException {
        // Logs the full outgoing and incoming frames in hex, including any PIN-related payloads.
        FidoLogger.debug(TAG, "sendData:" + ByteUtils.toHex(data));
        byte[] resp = new byte[1];
        resp[0] = 127;
        // The transport's reply is returned unchanged, and each caller decodes it.
        resp = mTransport.exec("", data);
        FidoLogger.debug(TAG, "recvData:" + ByteUtils.toHex(resp));
        return resp;
    }

    /**
     * Neither keep-alive nor error notifications from the transport change any state in this
     * processor.
     */
    @Override
    public void onKeeplive(String requestId) {

    }

    @Override
    public void onError(int status, String msg) {

    }

    /**
     * Maps the relying party's preference onto what the authenticator reports. REQUIRED throws
     * unless option.uv is TRUE. PREFERRED gives true only when option.uv is TRUE. DISCOURAGED
     * gives false. Example: PREFERRED with option.uv null gives false. A null preference, or any
     * other constant, gives null.
     */
    private Boolean checkUv(UserVerificationRequirement uv)
            throws AkException {
        if (uv == null)
            return null;

        Boolean authenticatorUv = null;
        if (authenticatorInfo != null && authenticatorInfo.option != null) {
            authenticatorUv = authenticatorInfo.option.uv;
        }
        switch (uv) {
            case REQUIRED:
                if (authenticatorUv == null || !authenticatorUv) {
                    FidoLogger.debug(TAG, "checkUv failed by authencicatorUv null and request required");
                    throw new AkException((short) 43);
                }
                return true;
            case PREFERRED:
                return authenticatorUv != null && authenticatorUv;
            case DISCOURAGED:
                return false;
            default:
                return null;
        }
    }

    /**
     * A null request stays null and false passes through. True is accepted only when the
     * authenticator reports option.rk TRUE; otherwise it throws before anything is sent.
     */
    private Boolean checkRk(Boolean rk) throws AkException {
        if (rk == null)
            return null;
        Boolean authenticatorRk = null;
        if (authenticatorInfo != null && authenticatorInfo.option != null) {
            authenticatorRk = authenticatorInfo.option.rk;
        }
        if (rk && (authenticatorRk == null || !authenticatorRk)) {
            FidoLogger.debug(TAG, "checkRk failed by authencicatorRk not support and request true");
            throw new AkException((short) 43);
        }
        return rk;
    }

    /**
     * Only the NONE preference changes the reply: the format becomes "none" and the statement is
     * replaced by an empty NoneAttestationStatement. Other preferences keep the authenticator's
     * attestation. Failed replies and a null preference are left untouched.
     */
    private void handleAttestationConveyance(AuthenticatorMakeCredentialResponse akResponse,
                                             AttestationConveyancePreference attestation) {
        FidoLogger.debug(TAG, "handleAttestationConveyance");
        if (akResponse == null || akResponse.status != 0)
            return;
        if (attestation == null)
            return;
        switch (attestation) {
            case NONE:
                FidoLogger.debug(TAG, "handleAttestationConveyance none");
                if (akResponse.object != null) {
                    akResponse.object.fmt = "none";
                    akResponse.object.attStmt = new NoneAttestationStatement();
                }
            default:
                break;
        }
    }

    /**
     * Applies only to local transports. The credential id is Base64-encoded before it is stored
     * with the context.
     */
    private void localCacheSave(AuthenticatorAttestationResponse regResponse) {
        if (mTransport instanceof AbstractLocalTransport
                && regResponse != null
                && regResponse.getCredentialId() != null) {
            byte[] credentialIdByte = regResponse.getCredentialId();
            String credentialId = ByteUtils.base64Encode(credentialIdByte);
            Fido2Cache.saveLocalCache(ctx, credentialId);
        }
    }

    /**
     * Clears the same local cache that localCacheSave writes, and only for local transports.
     */
    private void localCacheReset() {
        if (mTransport instanceof AbstractLocalTransport) {
            Fido2Cache.deleteLocalCache(ctx);
        }
    }

    /**
     * getCredentialSelect must return an index into the users list, whose order matches the
     * authenticator's replies. getPin returns the PIN that is passed to getPinToken.
     */
    public interface IProcessorCallback {
        int getCredentialSelect(List<PublicKeyCredentialUserEntity> users);

        String getPin()  ;
    }
}
