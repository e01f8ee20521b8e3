/*
 * Runs passkey registration and sign-in through a device transport, combining a dynamically loaded
 * passkey helper, the inherited matcher and the base authenticator's credential lookup. Both flows
 * follow one path: the helper runs detection, the matcher shows passkey UI and then biometric
 * matching, the request gets the verification token, and the encoded command goes through
 * device.sendData. Assertion replies are then rewritten for the user-selected flag and user
 * handle. Successful registrations are reported back to the helper. The view is told only when the
 * reply's first byte is zero. Availability needs the helper's device support and a resident-key
 * request.
 */
package app.fido.auth;

import android.text.TextUtils;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.TransportView;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialResponse;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetCredentialObject;
import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialType;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.fido2.param.model.ResidentKeyRequirement;
import com.garletra.fido2.param.model.UserVerificationMethods;
import com.garletra.fido2.passkey.AbstractPasskeyHand;
import com.garletra.fido2.passkey.hand.DetectionRequest;
import com.garletra.fido2.passkey.hand.DetectionResponse;
import com.garletra.fido2.passkey.hand.LocalClassLoader;
import com.garletra.fido2.passkey.hand.NotifyData;

import analytics.TrackHelper;
import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.JsonConverter;
import fido.FidoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * @Description PasskeyAuthenticator
 */
public class PasskeyAuthenticator extends BaseAuthenticator {
    /**
     * Helper from LocalClassLoader; isTeAvailable and passkeyDetection both check it for null
     * before use, so every later use is guarded.
     */
    public final AbstractPasskeyHand passkeyHand;

    /**
     * The helper is built from deviceParam's context under the "fido2PasskeyClass" key and cast to
     * AbstractPasskeyHand.
     */
    public PasskeyAuthenticator(AbstractTeeTransport deviceParam, Object request, TrackHelper trackHelper) {
        super(deviceParam, request, trackHelper);
        LocalClassLoader loader = new LocalClassLoader(deviceParam.mContext);
        passkeyHand = (AbstractPasskeyHand) loader.instanceClass("fido2PasskeyClass", AbstractPasskeyHand.class, deviceParam.mContext);
    }

    /**
     * 修改allowList匹配到的credential
     * @param selectedCredential selectedCredential
     * @param allowList allowList
     * @return 经过过滤之后只包含所选credential的allowList
     */
    public List selectCredentials(PasskeyRequestData.Credential selectedCredential, List allowList) throws AkException {
        // A null selection leaves the allow list as it was, possibly null.
        if (selectedCredential == null) {
            FidoLogger.warn("PasskeyAuthenticator", "selectedCredential selected is null");
            return allowList;
        }
        FidoLogger.info("PasskeyAuthenticator", "selectedCredential: " + ByteUtils.base64Encode(selectedCredential.credentialId));
        List selectedAllowList = new ArrayList();
        if (allowList == null || allowList.size() == 0) {
            selectedAllowList.add(new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY, selectedCredential.credentialId));
        } else {
            for (Object obj: allowList) {
                PublicKeyCredentialDescriptor credentialDescriptor = (PublicKeyCredentialDescriptor) obj;
                if (ByteUtils.arraysEqual(credentialDescriptor.id, selectedCredential.credentialId)) {
                    selectedAllowList.add(credentialDescriptor);
                }
            }
        }
        // Reached only when a non-empty allow list held no descriptor whose id equals the selected
        // credential id.
        if (selectedAllowList.isEmpty()) {
            FidoLogger.error("PasskeyAuthenticator", "selectedCredential is empty");
            throw new AkException((byte) 127, "selectCredential is null");
        }
        return selectedAllowList;
    }

    /**
     * Rewrites a get-assertion reply before it goes back to the caller. Discoverable flows mark
     * userSelected and pass the user id through ByteUtils.decodeUserId. Other flows drop the user
     * entity entirely.
     */
    public byte[] setUserSelected(byte[] responseData, boolean isDiscoverCredential) throws CborException {
        FidoLogger.info("PasskeyAuthenticator", "setUserSelected isDiscoverCredential:" + isDiscoverCredential);
        // Only replies whose first byte is zero are decoded; null, empty or non-zero-status
        // replies pass through byte for byte.
        if (responseData == null || responseData.length == 0 || responseData[0] != 0) {
            return responseData;
        }
        AuthenticatorGetAssertionResponse response = new AuthenticatorGetAssertionResponse();
        response.decode(responseData);
        if (isDiscoverCredential) {
            response.object.userSelected = Boolean.TRUE;
            PublicKeyCredentialUserEntity user = response.object.user;
            if (user != null && !ByteUtils.isEmpty(user.id)) {
                user.id = ByteUtils.decodeUserId(user.id);
            }
        } else {
            response.object.user = null;
        }
        return response.encode();
    }

    @Override
    public byte[] execAuthenticate(AuthenticatorGetAssertionRequest request) throws CborException, AkException {
        super.execAuthenticate(request);
        FidoLogger.info("PasskeyAuthenticator", "execAuthenticate");
        // The base call must leave at least one matched credential; otherwise nothing can be
        // offered to the user.
        if (matchedCredentials == null || matchedCredentials.isEmpty()) {
            throw new AkException((byte) 46);
        }
        List<PublicKeyCredentialDescriptor> allowList = request.allowList;
        // Computed from the original allowList before selectCredentials replaces it. A null or
        // empty list, or the explicit isDiscoverCredential flag, counts as discoverable.
        boolean discoverableCredential = (allowList == null || allowList.isEmpty()
            || request.isDiscoverCredential);
        String rpId = request.rpId;
        DetectionResponse detectionResponse = passkeyDetection(new DetectionRequest(DetectionRequest.Operation.SIGN, rpId,
            null));
        ArrayList<PasskeyRequestData.Credential> credentials = new ArrayList<>();
        // Each matched credential is offered to the picker by its UTF-8 display name and
        // credential id.
        for (Object matchedCredential : matchedCredentials) {
            GetCredentialObject getCredentialObject = (GetCredentialObject) matchedCredential;
            String userName = ByteUtils.toUtf8String(getCredentialObject.displayName);
            credentials.add(new PasskeyRequestData.Credential(userName, getCredentialObject.credentialID));
        }
        boolean allCredentialsMatch = allCredentialsMatch(request.allowList, matchedCredentials);
        PasskeyRequestData requestData = new PasskeyRequestData(rpId,
            null, credentials, detectionResponse, allCredentialsMatch, null);
        matcher.setTransportHost(device);
        // The matcher returns the credential the user picked. Its credentialType feeds the
        // biometric prompt and its id narrows the allow list below.
        PasskeyRequestData.Credential selectedCredential = matcher.authenticatePasskey(requestData);

        byte[] clientDataHash = request.clientDataHash;
        String transactionText = ExtensionsUtil.getTransactionText(getExtensions2());
        BiometricData biometricData = new BiometricData(Operation.SIGN, device.getFidoSdkVersion(), matcherType,
            true, rpId, null, selectedCredential.credentialType, clientDataHash, transactionText, null, false);
        biometricData.setDetection(detectionResponse);
        TrackHelper.startMatcher(session);
        BiometricResult biometricResult = matcher.matchBiometric(biometricData);
        TrackHelper.endMatcher(session);
        TrackHelper.recordMatcherResult(session, biometricResult, device.mContext);

        TrackHelper.startSendData(session);
        // Replacing the allow list before encode() means the device only sees the chosen
        // credential. The verification token from the biometric result is also merged into the
        // extensions before encoding.
        request.allowList = selectCredentials(selectedCredential, request.allowList);
        request.extensions = putAkExtensions(request.extensions, biometricResult.uvt);
        byte[] putAkRequest;
        // When the biometric result code is 1, an auth token is fetched. It is sent as a
        // password-assertion command ahead of the normal get-assertion command. A missing or empty
        // token aborts before anything is sent.
        if (biometricResult.code == 1) {
            byte[] authToken = FidoUtil.getAuthToken();
            if (authToken == null || authToken.length == 0) {
                throw new AkException(-9, "get auth token is null");
            }
            FidoLogger.debug("PasskeyAuthenticator", "get authToken success");
            putAkRequest = Command.combine(targetAk, Command.COMMAND_GET_PASSWORD_ASSERTION, authToken, Command.COMMAND_GET_ASSERTION, request.encode());
        } else {
            putAkRequest = Command.combine(targetAk, Command.COMMAND_GET_ASSERTION, request.encode());
        }
        byte[] resultData = device.sendData(putAkRequest);
        TrackHelper.endSendData(session);

        // Uses the discoverable flag captured before the allow list was narrowed.
        resultData = setUserSelected(resultData, discoverableCredential);
        notifyView(resultData, Operation.SIGN);
        return resultData;
    }

    @SneakyThrows
    @Override
    public byte[] execRegister(AuthenticatorMakeCredentialRequest request) {
        super.execRegister(request);
        FidoLogger.info("PasskeyAuthenticator", "execRegister");
        if (request.user == null || request.user.id == null || request.user.id.length == 0
            || TextUtils.isEmpty(request.user.name)) {
            FidoLogger.error("PasskeyAuthenticator", "Request parameter user is incomplete");
            throw new AkException((byte) 2, "Request parameter user is incomplete");
        }
        if (TextUtils.isEmpty(request.user.displayName)) {
            request.user.displayName = request.user.name;
        }
        String rpId = request.rp.id;
        DetectionResponse detectionResponse = passkeyDetection(new DetectionRequest(DetectionRequest.Operation.REG, rpId, null));
        String rpName = request.rp.name;
        String userName = request.user.displayName;
        matcher.setTransportHost(device);
        // The passkey creation UI runs before biometric matching and receives the same detection
        // result.
        matcher.registerPasskey(new PasskeyCreationData(rpId, rpName, userName, detectionResponse, null));

        byte[] clientDataHash = request.clientDataHash;
        BiometricData biometricData = new BiometricData(Operation.REG, device.getFidoSdkVersion(), matcherType, true, rpId, rpName, userName, clientDataHash);
        biometricData.setDetection(detectionResponse);
        TrackHelper.startMatcher(session);
        BiometricResult biometricResult = matcher.matchBiometric(biometricData);
        TrackHelper.endMatcher(session);
        TrackHelper.recordMatcherResult(session, biometricResult, device.mContext);

        TrackHelper.startSendData(session);
        request.extensions = putAkExtensions(request.extensions, biometricResult.uvt);
        byte[] putAkRequest;
        // Same code-1 rule as the sign flow. A make-password-credential command with the token is
        // placed before the make-credential command.
        if (biometricResult.code == 1) {
            byte[] authToken = FidoUtil.getAuthToken();
            if (authToken == null || authToken.length == 0) {
                throw new AkException(-9, "get auth token is null");
            }
            FidoLogger.debug("PasskeyAuthenticator", "get authToken success");
            putAkRequest = Command.combine(targetAk, Command.COMMAND_MAKE_PASSWORD_CREDENTIAL, authToken, Command.COMMAND_MAKE_CREDENTIAL, request.encode());
        } else {
            putAkRequest = Command.combine(targetAk, Command.COMMAND_MAKE_CREDENTIAL, request.encode());
        }
        byte[] resultData = device.sendData(putAkRequest);
        TrackHelper.endSendData(session);

        // registerFinish runs before notifyView. Both act only on a success reply and ignore other
        // replies.
        registerFinish(resultData);
        notifyView(resultData, Operation.REG);
        return resultData;
    }

    @Override
    public byte detectTargetAk(Map extensions) {
        // Passkey requests always target index 15, whatever the extensions hold.
        return 15;
    }

    @Override
    public byte mapAkIndex(int transportId) {
        // Only transport id 15 maps to an index; anything else gives -1.
        if (transportId == 15) {
            return 15;
        }
        return -1;
    }

    @Override
    public MatcherType toMatcherType(byte akIndex) {
        if (akIndex == 15) {
            // Scans the uvm assignment extension for an Integer equal to the internal-fingerprint
            // method code. The first such entry picks FINGER_COMPAT. Non-Integer entries are
            // skipped, and no match falls back to INTERNAL.
            Object[] uvmAssign = ExtensionsUtil.getUvmAssign(getExtensions2());
            if (uvmAssign != null) {
                for (Object uvmEntry : uvmAssign) {
                    if (uvmEntry instanceof Integer) {
                        int code = (int) uvmEntry;
                        if (UserVerificationMethods.FINGERPRINT_INTERNAL.getValue() == code) {
                            FidoLogger.info("PasskeyAuthenticator", "getMatcherType FINGER");
                            return MatcherType.FINGER_COMPAT;
                        }
                    }
                }
            }
            FidoLogger.info("PasskeyAuthenticator", "getMatcherType INTERNAL");
            return MatcherType.INTERNAL;
        }
        FidoLogger.warn("PasskeyAuthenticator", "getMatcherType Null");
        return null;
    }

    @Override
    public boolean isTeAvailable() {
        // A target of -1, a missing helper or a device the helper rejects makes the authenticator
        // unavailable before the request is examined.
        if (targetAk == (byte) -1 || passkeyHand == null || !passkeyHand.isDeviceSupported(device.mContext)) {
            FidoLogger.warn("PasskeyAuthenticator", "isEnable: passkeyHand not supported");
            return false;
        }
        // For creation options, a missing selection gives false. REQUIRED or PREFERRED residentKey
        // gives true and any other residentKey value gives false. Only a null residentKey falls
        // back to the requireResidentKey flag, where null counts as false.
        if (request instanceof PublicKeyCredentialCreationOptions) {
            final AuthenticatorSelectionCriteria selection = ((PublicKeyCredentialCreationOptions) request).getAuthenticatorSelection();
            if (selection == null) {
                return false;
            }
            ResidentKeyRequirement residentKey = selection.getResidentKey();
            if (residentKey != null) {
                return residentKey == ResidentKeyRequirement.REQUIRED || residentKey == ResidentKeyRequirement.PREFERRED;
            }
            return Boolean.TRUE.equals(selection.isRequireResidentKey());
        }
        // A raw make-credential request qualifies only if its options set rk to true; any other
        // request type, such as an assertion, is accepted.
        if (request instanceof AuthenticatorMakeCredentialRequest) {
            AuthenticatorMakeCredentialRequest.MakeCredentialOption options = ((AuthenticatorMakeCredentialRequest) request).options;
            return options != null && Boolean.TRUE.equals(options.rk);
        }
        return true;
    }

    public void notifyView(byte[] result, Operation operation) {
        // The view callback fires only for a success reply, marked by a leading zero byte, and
        // only while the view is attached.
        if (result != null && result.length != 0 && result[0] == 0 &&
            !device.isDetachedView()) {
            ((TransportView) device.getView()).onPasskeyFinish(operation);
        }
    }

    /**
     * Wraps the helper's detection call. A missing helper and a null response each become an
     * AkException with its own code, so callers always receive a non-null response.
     */
    public DetectionResponse passkeyDetection(final DetectionRequest deRequest) throws AkException {
        FidoLogger.info("PasskeyAuthenticator", "passkeyDetection");
        if (passkeyHand == null) {
            FidoLogger.error("PasskeyAuthenticator", "passkeyDetection passkeyHand is null");
            throw new AkException((byte) 127, "passkeyHand error");
        }
        DetectionResponse deResponse = passkeyHand.detection(deRequest);
        if (deResponse == null) {
            FidoLogger.error("PasskeyAuthenticator", "passkeyDetection response is null");
            throw new AkException((byte) -15, "Passkey detection response is null");
        }
        FidoLogger.debug("PasskeyAuthenticator", deResponse.toString());
        return deResponse;
    }

    public final void registerFinish(byte[] result) {
        FidoLogger.info("PasskeyAuthenticator", "registerFinish start");
        if (result == null || result.length == 0) {
            return;
        }
        // The decoder gets a copy, so the array returned to the caller is never handed to it.
        byte[] resultDuplicate = new byte[result.length];
        System.arraycopy(result, 0, resultDuplicate, 0, result.length);
        AuthenticatorMakeCredentialResponse response = new AuthenticatorMakeCredentialResponse();
        try {
            response.decode(resultDuplicate);
            FidoLogger.info("PasskeyAuthenticator", "registerFinish status=" + (int) response.status);
            // Only a decoded status of 0 produces a CREATE notification carrying the new
            // credential id in Base64.
            if (response.status != 0) {
                return;
            }
            NotifyData notifyData = new NotifyData();
            notifyData.status = NotifyData.STATUS.CREATE.value;
            notifyData.time = System.currentTimeMillis();
            notifyData.credentials = new ArrayList<>();
            String credentialId = ByteUtils.base64Encode(response.object.authData.getAttData().credentialId);
            notifyData.credentials.add(credentialId);
            passkeyHand.passkeyNotify(JsonConverter.toJson(notifyData));
        } catch (Exception e) {
            //ignore
        }
        FidoLogger.info("PasskeyAuthenticator", "registerFinish end");
    }

    @Override
    public String getName() {
        return "PasskeyAuthenticator";
    }

}
