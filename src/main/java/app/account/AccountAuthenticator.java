/*
 * Runs passkey sign-in and registration for the account relying party on top of
 * PasskeyAuthenticator. For sign-in, execAuthenticate needs credentials already held in
 * matchedCredentials, runs environment detection, lets the matcher pick one credential, asks for a
 * biometric match, then sends a get-assertion command through device and marks the reply with
 * whether the caller gave an allow list. For registration, execRegister queries and deletes any
 * credentials already stored for the same rp id, sets the user verification method to none and
 * sends make-credential. isTeAvailable limits this authenticator to account creation options, or
 * to assertion requests whose rp id AccountUtils recognises.
 */
package app.account;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.param.authenticator.AuthenticatorDeleteCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetCredentialObject;
import com.garletra.fido2.param.client.AccountCredentialCreationOptions;
import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.model.UserVerificationMethods;
import com.garletra.fido2.passkey.hand.DetectionRequest;
import com.garletra.fido2.passkey.hand.DetectionResponse;

import analytics.TrackHelper;

import app.fido.auth.PasskeyAuthenticator;
import app.util.ByteUtils;
import app.util.FidoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class AccountAuthenticator extends PasskeyAuthenticator {

    public AccountAuthenticator(AbstractTeeTransport targetAk, Object request, TrackHelper session) {
        super(targetAk, request, session);
    }

    @Override
    public byte[] execAuthenticate(AuthenticatorGetAssertionRequest req) throws CborException, AkException {
        FidoLogger.info("AccountAuthenticator", "execAuthenticate");
        // 1. 检查是否有账号凭据
        if (matchedCredentials == null || matchedCredentials.isEmpty()) {
            // Fails before detection, the account chooser or the biometric prompt run when there
            // is no stored credential to choose from.
            throw new AkException((byte) 46);
        }
        // Captured here because step 5 overwrites req.allowList with the picked credential, and
        // setUserSelected still needs to know whether the caller sent a null or empty allow list.
        boolean nonAllowList = req.allowList == null || req.allowList.isEmpty();
        //2.环境检测
        String rpId = req.rpId;
        TrackHelper.startEnvDetect(session);
        DetectionRequest detectionRequest = new DetectionRequest(DetectionRequest.Operation.SIGN, rpId, null);
        // The one detection response feeds both the chooser request and the biometric data, so
        // detection runs once per sign-in.
        DetectionResponse detectionResponse = passkeyDetection(detectionRequest);
        TrackHelper.endEnvDetect(session, detectionResponse.isSafe());
        //3. 选择账号
        ArrayList<PasskeyRequestData.Credential> credentials = new ArrayList<>();
        // Each matched credential becomes a chooser entry with its UTF-8 decoded display name and
        // credential ID, in matchedCredentials order.
        for (GetCredentialObject gc : matchedCredentials) {
            String name = ByteUtils.toUtf8String(gc.displayName);
            credentials.add(new PasskeyRequestData.Credential(name, gc.credentialID));
        }
        PasskeyRequestData requestData = new PasskeyRequestData(rpId, null, credentials, detectionResponse, true, null);
        matcher.setTransportHost(device);
        // The returned entry is the user's pick; its credentialType goes into the biometric
        // request and it is passed to selectCredentials before the command is built.
        PasskeyRequestData.Credential credential = matcher.authenticatePasskey(requestData);
        //4. 生物识别
        byte[] clientDataHash = req.clientDataHash;
        String tx = ExtensionsUtil.getTransactionText(getExtensions2());
        BiometricData biometricData = new BiometricData(Operation.SIGN, device.getFidoSdkVersion(), matcherType, true, rpId, null, credential.credentialType, clientDataHash, tx, null, false);
        biometricData.setDetection(detectionResponse);
        TrackHelper.startMatcher(session);
        // The command is only built and sent after this call returns, so the TA is reached only
        // once the biometric step has passed without throwing.
        matcher.matchBiometric(biometricData);
        TrackHelper.endMatcher(session);
        //5.调用TA
        byte[] resp;
        {
            TrackHelper.startSendData(session);
            // Both fields are rewritten before req.encode(), since the encoded bytes are what the
            // TA receives.
            req.allowList = selectCredentials(credential, req.allowList);
            req.extensions = putExtensions(req.extensions);
            byte[] cmd = Command.combine(targetAk, Command.COMMAND_GET_ASSERTION, req.encode());
            resp = device.sendData(cmd);
            TrackHelper.endSendData(session);
        }
        //6.处理回复
        resp = setUserSelected(resp, nonAllowList);
        // Returns the TA reply as rewritten by setUserSelected, not the raw bytes from sendData.
        return resp;
    }

    @Override
    @SneakyThrows
    public byte[] execRegister(AuthenticatorMakeCredentialRequest req) {
        FidoLogger.info("AccountAuthenticator", "execRegister");
        //1. 查询凭据
        AuthenticatorGetCredentialRequest query = new AuthenticatorGetCredentialRequest();
        query.rpId = req.rp.id;
        // The deletion step below reads matchedCredentials right after this query for the same rp
        // id.
        queryCredentials(query);
        //1.1  删除原凭据
        if (matchedCredentials != null && !matchedCredentials.isEmpty()) {
            AuthenticatorDeleteCredentialRequest deleteRequest = new AuthenticatorDeleteCredentialRequest();
            deleteRequest.rpId = req.rp.id;
            deleteRequest.credentials = new ArrayList<>();
            for (GetCredentialObject gc : matchedCredentials) {
                deleteRequest.credentials.add(gc.credentialID);
            }
            // Every matched credential ID for this rp goes into a single delete request, so
            // registering leaves only the new credential for it.
            execDelete(deleteRequest);
        }
        //2.不要指纹安全
        req.rp.setGmVum(UserVerificationMethods.NONE.getValue());
        //3. 调用 TA
        byte[] resp;
        {
            // Extensions are merged before encoding so they are part of the make-credential
            // command.
            req.extensions = putExtensions(req.extensions);
            byte[] cmd = Command.combine(targetAk, Command.COMMAND_MAKE_CREDENTIAL, req.encode());
            TrackHelper.startSendData(session);
            resp = device.sendData(cmd);
            TrackHelper.endSendData(session);
        }
        return resp;
    }

    @Override
    public MatcherType toMatcherType(byte matcherCode) {
        // The matcher code is ignored; every code maps to FINGER_COMPAT.
        return MatcherType.FINGER_COMPAT;
    }

    @Override
    public String getName() {
        return "AccountAuthenticator";
    }

    @Override
    public boolean isSkipVerify() {
        return true;
    }

    @Override
    public boolean isTeAvailable() {
        // Account creation options are always accepted; request options and raw assertion requests
        // are accepted only when their rp id matches the value stored by
        // AccountUtils.cacheAccountRp; any other request type returns false.
        if (request instanceof AccountCredentialCreationOptions) {
            return true;
        } else if (request instanceof PublicKeyCredentialRequestOptions) {
            //看是否是云帐号使用的RpId
            String rpId = ((PublicKeyCredentialRequestOptions) request).getRpId();
            return AccountUtils.isAccountRp(device.mContext, rpId);
        } else if (request instanceof AuthenticatorGetAssertionRequest) {
            //看是否是云帐号使用的RpId
            String rpId = ((AuthenticatorGetAssertionRequest) request).rpId;
            return AccountUtils.isAccountRp(device.mContext, rpId);
        }
        return false;
    }


    @Override
    public byte mapAkIndex(int tag) {
        // Every tag maps to index 0.
        return 0;
    }

    @Override
    public byte detectTargetAk(Map aaguid2CredI) {
        // The map is ignored and index 0 is always returned.
        return 0;
    }

}
