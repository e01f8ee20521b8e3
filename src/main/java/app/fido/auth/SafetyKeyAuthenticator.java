/*
 * Runs fingerprint or face sign-in and registration over the device transport, choosing the
 * authenticator index from AAGUID extensions and tracking a fast-pay mode. detectTargetAk sets the
 * fastPay flag from the extensions and picks index 0 or 8. The flag then steers matcher type
 * selection, the biometric prompt data and the finish callback to the view. Both exec methods run
 * the matcher UI, biometric matching, legacy adaptation, token injection and one device send, in
 * that order. Availability adds a TEE version floor to the base check.
 */
package app.fido.auth;

import android.text.TextUtils;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.client.logical.transport.TransportView;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.client.ExtensionsUtil;

import analytics.TrackHelper;
import app.util.FidoLogger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * @Description SafetyKeyAuthenticator
 */
public class SafetyKeyAuthenticator extends BaseAuthenticator {
    /**
     * Written by detectTargetAk and read by toMatcherType, both exec methods and notifyView; it
     * reflects the most recent detectTargetAk call.
     */
    public volatile boolean fastPay; //Fast Pay 状态

    public SafetyKeyAuthenticator(AbstractTeeTransport deviceParam, Object request, TrackHelper trackHelper) {
        super(deviceParam, request, trackHelper);
    }

    @Override
    public byte[] execAuthenticate(AuthenticatorGetAssertionRequest request) throws CborException, AkException {
        super.execAuthenticate(request);
        FidoLogger.info("SafetyKeyAuthenticator", "execAuthenticate");
        // Signing needs at least one credential from the base lookup, even though no picker runs
        // here.
        if (matchedCredentials == null || matchedCredentials.isEmpty()) {
            throw new AkException((byte) 46);
        }
        String rpId = request.rpId;
        boolean isCredentialListMatch = allCredentialsMatch(request.allowList, matchedCredentials);

        matcher.setTransportHost(device);
        // Unlike the passkey flow, no credential is chosen here, so the allow list is sent as the
        // base processing left it.
        matcher.authenticateSafetyKey(
                new SafetyKeyRequestData(rpId, null, isCredentialListMatch, null));
        byte[] clientDataHash = request.clientDataHash;
        String transactionText = ExtensionsUtil.getTransactionText(getExtensions2());
        BiometricData biometricData = new BiometricData(Operation.SIGN, device.getFidoSdkVersion(), matcherType,
                false, rpId, null, null, clientDataHash, transactionText, null, fastPay);
        TrackHelper.startMatcher(session);
        BiometricResult biometricResult = matcher.matchBiometric(biometricData);
        TrackHelper.endMatcher(session);

        TrackHelper.startSendData(session);
        // Legacy adaptation and token injection both happen before encode(), so the encoded
        // command carries their changes.
        adaptForLegacyTa(request);
        request.extensions = putAkExtensions(request.extensions, biometricResult.uvt);
        byte[] putAkRequest = Command.combine(targetAk, Command.COMMAND_GET_ASSERTION, request.encode());
        byte[] resultData = device.sendData(putAkRequest);
        TrackHelper.endSendData(session);

        notifyView(resultData, Operation.SIGN);
        return resultData;
    }

    @SneakyThrows
    @Override
    public byte[] execRegister(AuthenticatorMakeCredentialRequest request) {
        super.execRegister(request);
        FidoLogger.info("SafetyKeyAuthenticator", "execRegister");
        String rpId = request.rp.id;
        String rpName = request.rp.name;
        // An empty displayName is replaced by name, so the matcher and prompt get a user label.
        if (TextUtils.isEmpty(request.user.displayName)) {
            request.user.displayName = request.user.name;
        }
        String userName = request.user.displayName;
        matcher.setTransportHost(device);
        matcher.registerSafetyKey(
                new SafetyKeyCreationData(rpId, rpName, userName, null));

        byte[] clientDataHash = request.clientDataHash;
        BiometricData biometricData = new BiometricData(Operation.REG, device.getFidoSdkVersion(), matcherType,
                false, rpId, rpName, userName, clientDataHash, null, null, fastPay);
        TrackHelper.startMatcher(session);
        BiometricResult biometricResult = matcher.matchBiometric(biometricData);
        TrackHelper.endMatcher(session);

        TrackHelper.startSendData(session);
        adaptForLegacyTa(request);
        request.extensions = putAkExtensions(request.extensions, biometricResult.uvt);
        byte[] putAkRequest = Command.combine(targetAk, Command.COMMAND_MAKE_CREDENTIAL, request.encode());
        byte[] resultData = device.sendData(putAkRequest);
        TrackHelper.endSendData(session);

        notifyView(resultData, Operation.REG);
        return resultData;
    }

    @Override
    public boolean isTeAvailable() {
        boolean superTeEnable = super.isTeAvailable();
        if (!superTeEnable) {
            return false;
        }
        TeeVersion teeVersion = device.getTeeVersion();
        FidoLogger.info("SafetyKeyAuthenticator", "TeeVersion: " + teeVersion);
        // Needs both base availability and a TEE whose level is at least CODE_2's; an unknown
        // version counts as unavailable.
        return teeVersion != null && teeVersion.getLevel() >= TeeVersion.CODE_2.getLevel();
    }

    @Override
    public byte detectTargetAk(Map extensions) {
        // Set on every call, so extensions without the "fastPay" additional value clear a previous
        // true.
        fastPay = "fastPay".equals(ExtensionsUtil.getAdditional(extensions));
        final Object[] aaguidArray = ExtensionsUtil.getAaguidArray(extensions);
        // An aaguid resolving to FINGER_COMPAT picks 0 and FACE picks 8. Any other type, no match
        // or no aaguid list falls back to 0.
        if (aaguidArray != null) {
            FidoLogger.info("SafetyKeyAuthenticator", "targetAk aaguid");
            final MatcherType matcherType = aaguidToMatcherType(aaguidArray);
            if (MatcherType.FINGER_COMPAT == matcherType) {
                return 0;
            }
            if (MatcherType.FACE == matcherType) {
                return 8;
            }
        }
        return 0;
    }

    @Override
    public byte mapAkIndex(int transportId) {
        // Only transport ids 0 and 8 are accepted; others give -1.
        if (transportId == 0) {
            return 0;
        }
        if (transportId == 8) {
            return 8;
        }
        return -1;
    }

    @Override
    public MatcherType toMatcherType(byte akIndex) {
        if (akIndex == 0) {
            // Index 0 yields FINGER in fast-pay mode and FINGER_COMPAT otherwise.
            if (fastPay) {
                FidoLogger.info("SafetyKeyAuthenticator", "getMatcherType FINGER");
                return MatcherType.FINGER;
            } else {
                FidoLogger.info("SafetyKeyAuthenticator", "getMatcherType FINGER_COMPAT");
                return MatcherType.FINGER_COMPAT;
            }
        }
        if (akIndex == 8) {
            FidoLogger.info("SafetyKeyAuthenticator", "getMatcherType FACE");
            return MatcherType.FACE;
        }
        FidoLogger.warn("SafetyKeyAuthenticator", "getMatcherType Null");
        return null;
    }

    @Override
    public String getName() {
        return "SafetyKeyAuthenticator";
    }

    public void notifyView(byte[] result, Operation operation) {
        // Fires only on a success reply, marked by a leading zero byte, with an attached view, and
        // passes the current fastPay value.
        if (result != null && result.length != 0 && result[0] == 0 &&
                !device.isDetachedView()) {
            ((TransportView) device.getView()).onSafetyFinish(operation, fastPay);
        }
    }

    /**
     * Returns the first matcher type the device reports for any aaguid entry; non-string entries
     * are skipped.
     */
    private MatcherType aaguidToMatcherType(Object[] aaguids) {
        FidoLogger.error("SafetyKeyAuthenticator", "aaguidToStr: " + Arrays.toString(aaguids));
        if (aaguids == null || aaguids.length == 0) {
            return null;
        }
        for (Object aaguid: aaguids) {
            if (!(aaguid instanceof String)) {
                FidoLogger.warn("SafetyKeyAuthenticator", "aaguidToStr: continue " + aaguid);
                continue;
            }
            try {
                // Packs the UUID into 16 big-endian bytes. For example,
                // "12345678-9abc-def0-1122-334455667788" becomes 0x12 0x34 … 0x88. Those bytes
                // become a String in the platform charset for device lookup.
                ByteBuffer byteBuffer = ByteBuffer.allocate(16);
                UUID uuid = UUID.fromString((String)aaguid);
                byteBuffer.putLong(uuid.getMostSignificantBits());
                byteBuffer.putLong(uuid.getLeastSignificantBits());
                String aaguidStr = new String(byteBuffer.array());
                MatcherType matcherType = device.aaguidMatcher(aaguidStr);
                FidoLogger.debug("SafetyKeyAuthenticator", "aaguidStr=" + aaguidStr+",matcherType="+matcherType);
                if (matcherType != null) {
                    return matcherType;
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return null;
    }
}
