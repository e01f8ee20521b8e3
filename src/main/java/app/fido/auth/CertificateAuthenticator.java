/*
 * Authenticator whose target is taken from certificate extensions on the request. detectTargetAk
 * reads a Base64 "CUVM" value, only when a "GMCert" extension is present, and maps it to a target
 * from 2 to 7. toMatcherType groups those targets in pairs into finger, PIN or face matching.
 * Register and authenticate run the biometric matcher first, then put its uvt into the request's
 * extensions and send the command to the device. Every request is treated as local, and the only
 * transport reported is INTERNAL.
 */
package app.fido.auth;

import android.util.Base64;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.transport.ByteConstants;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import java.util.Arrays;
import java.util.Map;

import analytics.TrackHelper;
import app.cert.CertTransResult;
import app.util.ByteUtils;
import app.util.FidoLogger;

public class CertificateAuthenticator extends BaseAuthenticator{
    public CertificateAuthenticator(AbstractTeeTransport device, RequestOptions options, TrackHelper session) {
        super(device, options, session);
    }

    /**
     * Targets 2 and 3 map to FINGER_COMPAT, 4 and 5 to PIN, 6 and 7 to FACE. Anything else gives
     * null, which leaves the base matcher unset.
     */
    @Override
    public MatcherType toMatcherType(byte ak) {
        MatcherType type;
        if (ak != 2 && ak != 3) {
            if (ak != 6 && ak != 7) {
                if (ak != 4 && ak != 5) {
                    FidoLogger.warn("CertificateAuthenticator", "getMatcherType Null");
                    type = null;
                } else {
                    FidoLogger.info("CertificateAuthenticator", "getMatcherType PIN");
                    type = MatcherType.PIN;
                }
            } else {
                FidoLogger.info("CertificateAuthenticator", "getMatcherType FACE");
                type = MatcherType.FACE;
            }
        } else {
            FidoLogger.info("CertificateAuthenticator", "getMatcherType FINGER");
            type = MatcherType.FINGER_COMPAT;
        }

        return type;
    }

    /**
     * Only 2 to 7 pass through unchanged. Any other index gives -1, which makes checkTargetAk
     * throw.
     */
    public byte mapAkIndex(int akIndex){
        byte ak;
        switch(akIndex) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                ak = (byte)akIndex;
                return ak;
            default:
                ak = -1;
        }

        return ak;
    }

    @Override
    public boolean isLocalOnly(){
        FidoLogger.info("CertificateAuthenticator", "isForceLocal");
        return true;
    }

    /**
     * Returns -1 when "GMCert" is absent or the decoded value fits no known pair, and -2 when
     * "GMCert" is present but "CUVM" is missing. The decoded CUVM needs at least 6 bytes, or
     * arraycopy throws IndexOutOfBoundsException. Bytes 0 to 3 are compared against the int
     * constants and bytes 4 and 5 against the short constants. Example: INT_4_BYTES followed by
     * SHORT_8_BYTES gives 5, which toMatcherType maps to PIN.
     */
    public byte detectTargetAk(Map extensions) {
        if (extensions != null && extensions.containsKey("GMCert")) {
            if (!extensions.containsKey("CUVM")) {
                FidoLogger.error("CertificateAuthenticator", "CUVM extension is null");
                return -2;
            }

            byte[] cuvm = Base64.decode((String)extensions.get("CUVM"), Base64.DEFAULT);
            FidoLogger.debug("CertificateAuthenticator", "cuvm hex val:" + ByteUtils.toHex(cuvm));
            byte[] userVerifyMethod = new byte[4];
            System.arraycopy(cuvm, 0, userVerifyMethod, 0, 4);
            FidoLogger.debug("CertificateAuthenticator", "[userVerifyMethod] HEX Value: " + ByteUtils.toHex(userVerifyMethod));
            byte[] keyProtectionType = new byte[2];
            System.arraycopy(cuvm, 4, keyProtectionType, 0, 2);
            FidoLogger.debug("CertificateAuthenticator", "[keyProtectionType] HEX Value: " + ByteUtils.toHex(keyProtectionType));
            if (Arrays.equals(userVerifyMethod, ByteConstants.INT_2_BYTES)) {
                if (Arrays.equals(keyProtectionType, ByteConstants.SHORT_4_BYTES)) {
                    return 2;
                }

                if (Arrays.equals(keyProtectionType, ByteConstants.SHORT_8_BYTES)) {
                    return 3;
                }
            } else if (Arrays.equals(userVerifyMethod, ByteConstants.INT_4_BYTES)) {
                if (Arrays.equals(keyProtectionType, ByteConstants.SHORT_4_BYTES)) {
                    return 4;
                }

                if (Arrays.equals(keyProtectionType, ByteConstants.SHORT_8_BYTES)) {
                    return 5;
                }
            } else if (Arrays.equals(userVerifyMethod, ByteConstants.INT_16_BYTES)) {
                if (Arrays.equals(keyProtectionType, ByteConstants.SHORT_4_BYTES)) {
                    return 6;
                }

                if (Arrays.equals(keyProtectionType, ByteConstants.SHORT_8_BYTES)) {
                    return 7;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    public String getName() {
        return "CertificateAuthenticator";
    }

    /**
     * Reads "GMCert" from the request's extensions again and Base64-decodes it for
     * CertTransResult.
     */
    public final CertTransResult getCertInfo() throws AkException {
        Map extensions = this.getExtensions2();
        return CertTransResult.parse(ByteUtils.base64Decode((String)extensions.get("GMCert")));
    }

    @Override
    public byte[] execRegister(AuthenticatorMakeCredentialRequest authenticatorMakeCredentialRequest) {
        try {
            super.execRegister(authenticatorMakeCredentialRequest);
            FidoLogger.info("CertificateAuthenticator", "execRegister");
            byte[] clientDataHash = authenticatorMakeCredentialRequest.clientDataHash;
            // Assumes this.request is creation options; any other request type throws
            // ClassCastException here.
            String rpId = ((PublicKeyCredentialCreationOptions)this.request).getRp().id;
            CertTransResult certInfo = this.getCertInfo();
            String rpAliasName = certInfo.getRpAliasName();
            BiometricData data = new BiometricData(Operation.REG, this.device.getFidoSdkVersion(), this.matcherType, false, rpId, rpAliasName, null, clientDataHash);
            // The matcher must be given the device before matchBiometric runs. Its result's uvt is
            // only added to the extensions after matching succeeds.
            this.matcher.setTransportHost(this.device);
            TrackHelper.startMatcher(this.session);
            BiometricResult result = this.matcher.matchBiometric(data);
            TrackHelper.endMatcher(this.session);
            TrackHelper.startSendData(this.session);
            // Legacy adaptation runs before extension filtering and encoding, so the command that
            // is sent already has the stripped fields.
            this.adaptForLegacyTa(authenticatorMakeCredentialRequest);
            authenticatorMakeCredentialRequest.extensions = this.putAkExtensions(authenticatorMakeCredentialRequest.extensions, result.uvt);
            byte[] command = Command.combine(this.targetAk, Command.COMMAND_MAKE_CREDENTIAL, authenticatorMakeCredentialRequest.encode());
            byte[] response = this.device.sendData(command);
            TrackHelper.endSendData(this.session);
            return response;
        } catch (Throwable thrown) {
            // checked exceptions are rethrown without being declared
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same flow as execRegister, but the request must be request options, and the operation is
     * SIGN. The certificate's TLV text is passed to the matcher only when the certificate reports
     * itself enabled.
     */
    public byte[] execAuthenticate(AuthenticatorGetAssertionRequest assertionRequest) throws CborException, AkException {
        super.execAuthenticate(assertionRequest);
        FidoLogger.info("CertificateAuthenticator", "execAuthenticate");
        byte[] clientDataHash = assertionRequest.clientDataHash;
        String rpId = ((PublicKeyCredentialRequestOptions)this.request).getRpId();
        CertTransResult certInfo = this.getCertInfo();
        String rpAliasName = certInfo.getRpAliasName();
        String tlvText = certInfo.isEnabled() ? certInfo.getTlvText() : null;
        BiometricData data = new BiometricData(Operation.SIGN, this.device.getFidoSdkVersion(), this.matcherType, false, rpId, rpAliasName, null, clientDataHash, tlvText, null, false);
        this.matcher.setTransportHost(this.device);
        TrackHelper.startMatcher(this.session);
        BiometricResult result = this.matcher.matchBiometric(data);
        TrackHelper.endMatcher(this.session);
        TrackHelper.startSendData(this.session);
        this.adaptForLegacyTa(assertionRequest);
        assertionRequest.extensions = this.putAkExtensions(assertionRequest.extensions, result.uvt);
        byte[] command = Command.combine(this.targetAk, Command.COMMAND_GET_ASSERTION, assertionRequest.encode());
        byte[] response = this.device.sendData(command);
        TrackHelper.endSendData(this.session);
        return response;
    }

    /**
     * Narrows the base default to INTERNAL only.
     */
    public AuthenticatorTransport[] getTransports() {
        return new AuthenticatorTransport[]{AuthenticatorTransport.INTERNAL};
    }

    /**
     * A private copy of the base class helper, because the base class version is private and
     * cannot be called here.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
