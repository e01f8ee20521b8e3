/*
 * Variant of the device-key authenticator that uses index 9 and requires both GMKeyID and
 * GMKeyIDCert in the extensions. Its exec methods replace the parent's versions instead of calling
 * them. Each one first calls checkTargetAk, then adapts the request and rewrites its extensions.
 * It then sends the encoded command to the TEE transport between the tracking markers.
 * Availability, the local-only flag and the null matcher type all come from
 * DeviceKeyAuthenticator.
 */
package app.fido.auth;

import co.nstant.in.cbor.CborException;

import analytics.TrackHelper;

import app.util.FidoLogger;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import java.util.Map;

import lombok.SneakyThrows;

public class DeviceKeyCertAuthenticator extends DeviceKeyAuthenticator {

    public DeviceKeyCertAuthenticator(AbstractTeeTransport device, RequestOptions request,TrackHelper trackHelper) {
        super(device, request,trackHelper);
    }

    @Override
    public byte[] execAuthenticate(AuthenticatorGetAssertionRequest request) throws CborException {
        FidoLogger.info("DeviceKeyCertAuthenticator", "execAuthenticate");
        // Neither DeviceKeyAuthenticator's nor BaseAuthenticator's execAuthenticate runs on this
        // path; checkTargetAk is the only check before sending.
        checkTargetAk();
        adaptForLegacyTa(request);
        request.extensions = this.putExtensions(request.extensions);
        TrackHelper.startSendData(session);
        final byte[] command = Command.combine(targetAk, Command.COMMAND_GET_ASSERTION, request.encode());
        final byte[] result =  device.sendData(command);
        TrackHelper.endSendData(session);
        return result;
    }

    @Override
    @SneakyThrows
    public byte[] execRegister(AuthenticatorMakeCredentialRequest request) {
        FidoLogger.info("DeviceKeyCertAuthenticator", "execRegister");
        // As in execAuthenticate, the base-class execRegister step is skipped and only
        // checkTargetAk runs before the command is built.
        checkTargetAk();
        adaptForLegacyTa(request);
        request.extensions = putExtensions(request.extensions);
        TrackHelper.startSendData(session);
        final byte[] command = Command.combine(targetAk,  Command.COMMAND_MAKE_CREDENTIAL, request.encode());
        final byte[] result = device.sendData(command);
        TrackHelper.endSendData(session);
        return result;
    }

    @Override
    public String getName() {
        return "DeviceKeyCertAuthenticator";
    }

    @Override
    public AuthenticatorTransport[] getTransports() {
        return new AuthenticatorTransport[] {AuthenticatorTransport.INTERNAL};
    }

    @Override
    public byte mapAkIndex(int ak) {
        // Only 9 is accepted; index 1, which the parent accepts, maps to -1 here.
        if(ak == 9){
            return 9;
        }
        return -1;
    }

    @Override
    public byte detectTargetAk(Map extensions) {
        // Both keys must be present; a map holding only GMKeyID returns -1 here, while the
        // parent's detectTargetAk would return 1 for it.
        if(extensions != null && extensions.containsKey("GMKeyID") &&  extensions.containsKey("GMKeyIDCert")){
            return 9;
        }
        return -1;
    }
}
