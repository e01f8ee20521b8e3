/*
 * Sends FIDO2 get-assertion and make-credential commands to the TEE transport under authenticator
 * index 1, after the base class's own exec step. Both exec methods follow the same order: the
 * base-class call, then legacy adaptation, then an extension rewrite through putExtensions, then
 * Command.combine with targetAk, then a send wrapped in TrackHelper start and end markers.
 * detectTargetAk picks index 1 only when the extensions carry a GMKeyID entry, and mapAkIndex
 * accepts only 1. isAvailable switches the authenticator off for the support-probe rpId.
 */
package app.fido.auth;

import co.nstant.in.cbor.CborException;

import analytics.TrackHelper;

import app.util.FidoLogger;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import java.util.Map;

import lombok.SneakyThrows;

/**
 * 设备密钥 ta
 */
public class DeviceKeyAuthenticator extends BaseAuthenticator {

    public DeviceKeyAuthenticator(AbstractTeeTransport device, RequestOptions request,TrackHelper trackHelper) {
        super(device, request,trackHelper);

    }

    @Override
    public byte[] execAuthenticate(AuthenticatorGetAssertionRequest request) throws CborException, AkException {
        super.execAuthenticate(request);
        FidoLogger.info("DeviceKeyAuthenticator", "execAuthenticate");
        // adaptForLegacyTa and putExtensions both run before encode, so anything they change on
        // the request ends up in the command bytes.
        adaptForLegacyTa(request);
        request.extensions = this.putExtensions(request.extensions);
        TrackHelper.startSendData(session);
        final byte[] command = Command.combine(targetAk, Command.COMMAND_GET_ASSERTION, request.encode());
        // If sendData throws, endSendData is never reached, so the tracking session keeps an open
        // send marker.
        final byte[] result =  device.sendData(command);
        TrackHelper.endSendData(session);
        return result;
    }

    @Override
    @SneakyThrows
    public byte[] execRegister(AuthenticatorMakeCredentialRequest request) {
        super.execRegister(request);
        FidoLogger.info("DeviceKeyAuthenticator", "execRegister");
        adaptForLegacyTa(request);
        request.extensions = putExtensions(request.extensions);
        TrackHelper.startSendData(session);
        final byte[] command = Command.combine(targetAk, Command.COMMAND_MAKE_CREDENTIAL, request.encode());
        final byte[] result =  device.sendData(command);
        TrackHelper.endSendData(session);
        return result;
    }

    @Override
    public MatcherType toMatcherType(byte ak) {
        // No matcher type is returned for any index, so this authenticator exposes no biometric
        // matcher.
        return null;
    }

    @Override
    public String getName() {
        return "DeviceKeyAuthenticator";
    }

    @Override
    public AuthenticatorTransport[] getTransports() {
        return new AuthenticatorTransport[] {AuthenticatorTransport.INTERNAL};
    }

    @Override
    public boolean isLocalOnly() {
        FidoLogger.info("DeviceKeyAuthenticator", "isForceLocal");
        return true;
    }

    @Override
    public boolean isAvailable() {
        // 检测设备是否支持 FIDO2 的请求
        String rpId = null;
        // rpId comes from the relying-party entity for creation options and from getRpId for
        // request options; any other request type leaves it null, so equals returns false and the
        // base check decides.
        if ( request instanceof PublicKeyCredentialCreationOptions ) {
            rpId = ((PublicKeyCredentialCreationOptions) request).getRp().id;
        } else if ( request instanceof PublicKeyCredentialRequestOptions ) {
            rpId = ((PublicKeyCredentialRequestOptions) request).getRpId();
        }
        if("com.fido2.checksupport".equals(rpId)){
            return false;
        }

        return super.isAvailable();
    }

    @Override
    public byte mapAkIndex(int ak) {
        // Only index 1 maps to itself; every other value, including the 9 used by
        // DeviceKeyCertAuthenticator, yields -1.
        if(ak == 1){
            return 1;
        }
        return -1;
    }

    @Override
    public byte detectTargetAk(Map extensions) {
        // Only the presence of the key counts and its value is never read; a null map or a map
        // without GMKeyID gives -1.
        if(extensions != null && extensions.containsKey("GMKeyID")){
            return 1;
        }
        return -1;
    }
}
