/*
 * Turns WebAuthn-style create and get requests into U2F register and authenticate commands sent
 * over a Transport, then wraps the device replies as attestation and assertion responses. Both
 * paths hash the client data JSON and the relying party id with SHA-256, and send those hashes as
 * the challenge and application parameters. Registration checks the selection criteria and
 * algorithms, probes each excluded credential with a check-only authenticate, registers, and
 * builds a "fido-u2f" attestation object. Authentication walks the allow list and returns an
 * assertion for the first key handle the device signs with. All device traffic goes through
 * sendRequest.
 */
package fido.client;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.param.authenticator.AttestationData;
import com.garletra.fido2.param.authenticator.AttestationObject;
import com.garletra.fido2.param.authenticator.AuthenticatorData;
import com.garletra.fido2.param.authenticator.FidoU2fAttestationStatement;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.authenticator.U2FAuthRequest;
import com.garletra.fido2.param.authenticator.U2FAuthResponse;
import com.garletra.fido2.param.authenticator.U2FGetVersionRequest;
import com.garletra.fido2.param.authenticator.U2FRegRequest;
import com.garletra.fido2.param.authenticator.U2FRegResponse;
import com.garletra.fido2.param.client.AuthenticatorAssertionResponse;
import com.garletra.fido2.param.client.AuthenticatorAttestationResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.EccKey;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.UserVerificationRequirement;

import app.util.ByteUtils;
import app.util.FidoLogger;

import usb.UsbDeviceChannel;
import usbport.UsbPortChannel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class U2FProcessor {
    private static final String TAG = "U2FProcessor";

    /**
     * Shared by every command; its runtime class also decides whether authenticate probes each
     * credential before trying to sign.
     */
    public final Transport transport;

    /**
     * Supplies the client data JSON; its bytes are both hashed into the challenge and returned
     * unchanged in the response, so the two always match.
     */
    public final ClientDataProcessor encoder;

    public U2FProcessor(Transport transport, ClientDataProcessor encoder) {
        this.transport = transport;
        this.encoder = encoder;
    }

    /**
     * Returns an assertion for the first allowed credential that signs, or throws AkException 127
     * if none does; it may also return null when SHA-256 is unavailable.
     */
    public AuthenticatorAssertionResponse authenticate(PublicKeyCredentialRequestOptions options) throws Fido2Exception, AkException {
        // find credential
        FidoLogger.debug(TAG, "authenticate operate");
        List<PublicKeyCredentialDescriptor> allowList = options.getAllowList();
        // A null or empty allow list is refused before any hashing or device traffic.
        if (allowList == null || allowList.isEmpty()) {
            FidoLogger.error(TAG, "authenticate failed , allow list is empty");
            throw new AkException((byte) 43);
        }

        String clientJson = this.encoder.getClientDataForGet(options);
        // getBytes() uses the platform default charset; the hash and the returned client data come
        // from this same array.
        byte[] clientDataJson = clientJson.getBytes();
        byte[] clientDataHash = null;
        try {
            clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataJson);
            FidoLogger.debug(TAG, "authenticate clientDataHash finish");
        } catch (NoSuchAlgorithmException e) {
            FidoLogger.error(TAG, "hash encodeBytes failed!!!");
            // Unlike register, a missing SHA-256 provider yields null instead of an exception, and
            // process passes that null on.
            return null;
        }

        U2FAuthResponse akResponse = null;
        byte[] rpIdHash = null;
        try {
            rpIdHash = MessageDigest.getInstance("SHA-256").digest(ByteUtils.toUtf8Bytes(options.getRpId()));
            FidoLogger.debug(TAG, "authenticate rpIdHash finish");
        } catch (NoSuchAlgorithmException e) {
            FidoLogger.error(TAG, "hash encodeBytes failed!!!");
            return null;
        }

        AuthenticatorAssertionResponse ret = null;
        // Descriptors are tried in list order; ret stays null until one succeeds.
        for (PublicKeyCredentialDescriptor descriptor : allowList) {
            FidoLogger.debug(TAG, "authenticate credential");

            // Only the two USB channel types get the check-only probe; other transports go
            // straight to the sign attempt.
            if (transport instanceof UsbDeviceChannel || transport instanceof UsbPortChannel) {
                FidoLogger.debug(TAG, "authenticate usb,checkpolicy first");
                short status = checkAuthPolicy(descriptor.id, clientDataHash, rpIdHash);
                FidoLogger.debug(TAG, "authenticate usb,checkpolicy status:" + status);
                // 0x9000: no error, 0x6985 (27013): conditions not satisfied
                if (status != (short) 0x9000 && status != 27013) {
                    FidoLogger.debug(TAG,"check failed , go on next");
                    // Any other probe status skips this descriptor without a sign attempt.
                    continue;
                } else {
                    FidoLogger.debug(TAG,"check success , go on this");
                }
            }

            FidoLogger.debug(TAG, "begin authenticate");
            U2FAuthRequest akRequest = new U2FAuthRequest();
            // don't enforce user presence and sign
            akRequest.control = 8;
            akRequest.challenge = clientDataHash;
            akRequest.application = rpIdHash;
            akRequest.keyHandle = descriptor.id;
            // The reply is decoded into a fresh response object so no status from the probe
            // carries over.
            byte[] retData = sendRequest(akRequest);
            akResponse = new U2FAuthResponse();
            akResponse.decode(retData);
            FidoLogger.debug(TAG, "authenticate result:" + akResponse.status);
            // On status 0x6b00 the same request object is resent with only the control byte
            // changed; challenge, application and key handle stay as set.
            if (akResponse.status == (short) 0x6b00) {
                // enforce user presence and sign
                akRequest.control = 3;
                retData = sendRequest(akRequest);
                akResponse = new U2FAuthResponse();
                akResponse.decode(retData);
                FidoLogger.debug(TAG, "authenticate2 result:" + akResponse.status);

                // Resends while the device reports 0x6985, decoding each reply into the same
                // response object; there is no retry cap, so this waits on the device.
                while (akResponse.status == 27013) {
                    FidoLogger.debug(TAG,"6985 , need process again");
                    retData = sendRequest(akRequest);
                    akResponse.decode(retData);
                    FidoLogger.debug(TAG,"authenticate2 result again:" + akResponse);
                }
            }
            // Any final status other than 0x9000 moves on to the next descriptor.
            if (akResponse.status != (short) 0x9000) {
                FidoLogger.debug(TAG, "authenticate failed , go on");
                continue;
            }

            // Only the low two bits of the device's presence byte become flags, e.g. up 0x05 gives
            // 0x01 and up 0x01 stays 0x01.
            byte flag = (byte) (akResponse.up & 3);
            int signCount = akResponse.counter;
            // Built without attested credential data or extensions; the counter comes straight
            // from the device reply.
            AuthenticatorData authData = new AuthenticatorData(rpIdHash, flag, signCount, null, null);
            byte[] authDataBytes = null;
            try {
                authDataBytes = authData.encode();
            } catch (CborException e) {
                FidoLogger.debug(TAG, "authenticate failed by cbor");
                // An encoding failure aborts the whole call instead of trying the next descriptor.
                throw new AkException((byte) 16);
            }

            // The loop stops on the first success. The returned assertion is the one built for the
            // first credential that answered 0x9000.
            ret = new AuthenticatorAssertionResponse(clientDataJson, authDataBytes, akResponse.signature, descriptor.id, null);
            break;
        }

        // Reached when every descriptor was skipped by the probe or ended with a non-0x9000
        // status.
        if (null == ret) {
            FidoLogger.error(TAG, "authenticate failed by all");
            throw new AkException((byte) 127);
        }
        FidoLogger.debug(TAG, "authenticate end");
        return ret;
    }

    /**
     * Sends one check-only authenticate and returns the raw status for the caller to judge;
     * register treats 0x9000 or 0x6985 as an excluded match, authenticate as permission to try
     * signing.
     */
    public final short checkAuthPolicy(byte[] id, byte[] clientDataHash, byte[] rpIdHash) throws AkException {
        FidoLogger.debug(TAG,"checkAuthPolicy operate");
        U2FAuthRequest akRequest = new U2FAuthRequest();
        // check only
        akRequest.control = 7;
        akRequest.challenge = clientDataHash;
        akRequest.application = rpIdHash;
        akRequest.keyHandle = id;
        byte[] retData = sendRequest(akRequest);
        U2FAuthResponse akResponse = new U2FAuthResponse();
        akResponse.decode(retData);
        FidoLogger.debug(TAG,"checkAuthPolicy end");
        return akResponse.status;
    }

    /**
     * Sends the version command and reports true only when the reply is exactly "U2F_V2" followed
     * by a 0x9000 status.
     */
    public boolean isVersion2() throws AkException {
        FidoLogger.debug(TAG,"getVersion operate");
        U2FGetVersionRequest akRequest = new U2FGetVersionRequest();
        byte[] retData = sendRequest(akRequest);
        // The reply is the version text with a two-byte status appended, e.g. 8 bytes: "U2F_V2" in
        // bytes 0 to 5 and the status in bytes 6 and 7; null or shorter replies give false.
        if (retData != null && retData.length >= 2) {
            short status = ByteUtils.readShort(retData, retData.length - 2);
            if (status == (short) 0x9000) {
                byte[] versionBytes = Arrays.copyOfRange(retData, 0, retData.length - 2);
                String version = new String(versionBytes, StandardCharsets.UTF_8);
                FidoLogger.debug(TAG,"version:" + version);
                return "U2F_V2".equals(version);
            }
        }

        FidoLogger.debug(TAG,"getVersion end failed");
        return false;
    }

    /**
     * Dispatches on the runtime type of options; a type that matches neither branch returns null.
     */
    public AuthenticatorResponse process(RequestOptions options) throws Fido2Exception, AkException {
        AuthenticatorResponse result = null;
        if (options instanceof PublicKeyCredentialCreationOptions) {
            result = register((PublicKeyCredentialCreationOptions) options);
        }
        if (options instanceof PublicKeyCredentialRequestOptions) {
            result = authenticate((PublicKeyCredentialRequestOptions) options);
        }
        return result;
    }

    /**
     * Registers a new ES256 key handle and returns an attestation response in the "fido-u2f"
     * format, throwing AkException when the options or the device reply cannot be served.
     */
    public AuthenticatorAttestationResponse register(PublicKeyCredentialCreationOptions options) throws Fido2Exception, AkException {
        FidoLogger.debug(TAG, "register operate");

        if(options.getAuthenticatorSelection() != null){
            FidoLogger.debug(TAG, "register operate check selection");

            AuthenticatorSelectionCriteria authenticatorSelection = options.getAuthenticatorSelection();
            // isRequireResidentKey returns a Boolean, so null is checked before unboxing; a
            // resident key or required user verification is refused before any device traffic.
            if(authenticatorSelection.isRequireResidentKey() != null &&  authenticatorSelection.isRequireResidentKey()){
                FidoLogger.debug(TAG, "register operate check selection failed by resident key");
                throw new AkException((byte) 43);
            }
            if(authenticatorSelection.getUserVerification() != null && authenticatorSelection.getUserVerification() == UserVerificationRequirement.REQUIRED){
                FidoLogger.debug(TAG, "register operate check selection failed by uv");
                throw new AkException((byte) 43);
            }
        }

        // Without a parameter list any algorithm is accepted; with one, ES256 must appear, so an
        // empty list is refused.
        if (options.getPubKeyCredParams() != null) {
            FidoLogger.debug(TAG, "register operate check options");
            List<PublicKeyCredentialParameters> allowAlgorithms = options.getPubKeyCredParams();
            if (allowAlgorithms != null) {
                FidoLogger.debug(TAG, "register operate alg check");
                boolean hasKey = false;
                for (PublicKeyCredentialParameters akAllowAlgorithm : allowAlgorithms) {
                    if (akAllowAlgorithm.alg == Algorithm.ES256) {
                        hasKey = true;
                        break;
                    }
                }

                if (hasKey) {
                    FidoLogger.debug(TAG, "register operate alg fit");
                } else {
                    FidoLogger.debug(TAG, "register operate alg failed");
                    throw new AkException((byte) 43);
                }
            }
        }

        U2FRegRequest akRequest = new U2FRegRequest();
        AuthenticatorAttestationResponse result = null;
        byte[] clientDataHash = null;
        byte[] rpIdHash = null;
        String clientJson = this.encoder.getClientDataForCreate(options);
        byte[] clientDataJson = clientJson.getBytes();
        try {
            // clientDataHash refers to this same challenge array, which the exclude-list probes
            // reuse.
            akRequest.challenge = MessageDigest.getInstance("SHA-256").digest(clientDataJson);
            clientDataHash = akRequest.challenge;
            FidoLogger.debug(TAG,"clientData finish");
        } catch (NoSuchAlgorithmException e) {
            FidoLogger.error(TAG, "hash encodeBytes failed!!!");
            // Here a missing SHA-256 provider throws, unlike the null return in authenticate.
            throw new AkException((byte) 127);
        }

        try {
            rpIdHash = MessageDigest.getInstance("SHA-256").digest(ByteUtils.toUtf8Bytes(options.getRp().id));
            akRequest.application = rpIdHash;
            FidoLogger.debug(TAG,"rpIdHash finish");
        } catch (NoSuchAlgorithmException e) {
            FidoLogger.error(TAG, "hash encodeBytes failed!!!");
            throw new AkException((byte) 127);
        }

        if(options.getExcludeList() != null){
            FidoLogger.debug(TAG, "exclude list check");
            List<PublicKeyCredentialDescriptor> excludeList = options.getExcludeList();
            if(excludeList != null){
                for (PublicKeyCredentialDescriptor descriptor : excludeList) {
                    FidoLogger.debug(TAG, "exclude check");

                    // Every excluded id is probed regardless of transport; a 0x9000 or 0x6985
                    // status throws code 25 before the register command is sent.
                    short status = checkAuthPolicy(descriptor.id, clientDataHash, rpIdHash);
                    if (status == (short) 0x9000 || status == 27013) {
                        FidoLogger.error(TAG, "exclude check failed");
                        throw new AkException((byte) 25);
                    }
                }
            }
            FidoLogger.debug(TAG, "exclude check finish");
        }

        // Sent only after all option and exclude checks have passed.
        byte[] retData = sendRequest(akRequest);
        U2FRegResponse akResponse = new U2FRegResponse();
        akResponse.decode(retData);
        FidoLogger.debug(TAG,"recv:" + akResponse);

        // Resends while the status is 0x6985, as in authenticate, decoding into the same response
        // object with no retry cap.
        while(akResponse.status == 27013){
            FidoLogger.debug(TAG,"6985 , need process again");
            retData = sendRequest(akRequest);
            akResponse.decode(retData);
            FidoLogger.debug(TAG,"recv again:" + akResponse);
        }

        if (akResponse.status == (short) 0x9000) {

            byte[] credentialId = akResponse.keyHandle;
            FidoLogger.debug(TAG,"credentialId:" + ByteUtils.toHex(credentialId));

            byte []userPublicKey = akResponse.userPublicKey;
            // The key is expected as an uncompressed point: 0x04, then X and Y of 32 bytes each,
            // 65 bytes in all.
            if(userPublicKey[0] != 0x04){
                FidoLogger.error(TAG,"parse userPublicKey failed,not uncompressed");
                throw new AkException((byte) 16);
            }

            byte []xBuffer = new byte[32];
            // X is copied from offsets 1 to 32 and Y from offsets 33 to 64 of the device key.
            System.arraycopy(userPublicKey,1,xBuffer,0,xBuffer.length);
            byte []yBuffer = new byte[32];
            System.arraycopy(userPublicKey,xBuffer.length + 1,yBuffer,0,yBuffer.length);
            EccKey publicKey = new EccKey(Algorithm.ES256,xBuffer,yBuffer);

            // The AAGUID is a new 16-byte array left at its default value.
            byte[] aaguid = new byte[16];
            AttestationData attestationData = new AttestationData(aaguid, credentialId, publicKey);
            // flags: attested credential data (0x40) | user present (0x01)
            AuthenticatorData authData = new AuthenticatorData(rpIdHash, (byte) 65, 0, attestationData, null);
            // The device signature is passed into the attestation statement unchanged.
            byte[] signature = akResponse.signature;

            // Carries the device signature and attestation certificate as returned; the third
            // argument is left null.
            FidoU2fAttestationStatement attestationStatement = new FidoU2fAttestationStatement(signature, akResponse.attestationCertificate, null);
            AttestationObject attObj = new AttestationObject();
            attObj.attStmt = attestationStatement;
            attObj.authData = authData;
            attObj.fmt = "fido-u2f";
            byte[] attestation = null;
            try {
                // A CBOR failure becomes AkException 16, matching the other encoding errors in
                // this class.
                attestation = attObj.encodeServer();
            } catch (CborException e) {
                FidoLogger.errorWithCause(TAG,"attestationObject failed",e);
                throw new AkException((byte) 16);
            }
            // The credential id in the response is the device key handle itself.
            result = new AuthenticatorAttestationResponse(clientDataJson, attestation, credentialId);
        } else {
            // Any final status other than 0x9000 ends registration with AkException 127.
            FidoLogger.error(TAG, "akResponse is success,status:" + akResponse.status);
            throw new AkException((byte) 127);
        }

        FidoLogger.debug(TAG, "register end");
        return result;
    }

    /**
     * Passes 0 as the first argument to transport.exec and returns its bytes as they are; only
     * CborException is turned into AkException 16 here.
     */
    public final byte[] sendRequest(Request request) throws AkException {
        FidoLogger.info(TAG,"sendData");
        byte[] retData = null;
        try {
            retData = transport.exec((byte)0, request);
        } catch (CborException e) {
            throw new AkException((byte) 16);
        }
        return retData;
    }
}
