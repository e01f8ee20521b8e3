/*
 * Translates WebAuthn-style create and get requests into U2F command APDUs, sends them over the
 * injected ITransport, and rebuilds the replies as attestation or assertion responses. process
 * dispatches by request type to register or authenticate; both obtain client data JSON from the
 * ClientDataProcessor and hash it and the relying party id with SHA-256, which become the U2F
 * challenge and application parameters. Registration screens the options, probes each excluded key
 * handle with a check-only authenticate, sends the register command and repacks its reply into a
 * CBOR "fido-u2f" attestation object. Authentication walks the allow list and signs with the first
 * handle the device accepts. Every exchange goes through sendData, and the status words 0x9000 and
 * 0x6985 steer success and retry.
 */
package com.garletra.fido2.client.logical;

import android.util.Log;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.client.logical.transport.ble.BleTransport;
import com.garletra.fido2.client.logical.transport.usb.HidTransport;
import com.garletra.fido2.param.authenticator.AttestationData;
import com.garletra.fido2.param.authenticator.AttestationObject;
import com.garletra.fido2.param.authenticator.AuthenticatorData;
import com.garletra.fido2.param.authenticator.FidoU2fAttestationStatement;
import com.garletra.fido2.param.authenticator.U2FAuthRequest;
import com.garletra.fido2.param.authenticator.U2FAuthResponse;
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
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class U2FProcessor
{
    private static final String TAG = "U2FProcessor";
    
    // CLA:0x00
    // INS:0x01 (register)
    // P1:0x00
    // P2:0x00
    private static final byte[] REQUEST_U2F_REG = new byte[]{0x00, 0x01, 0x00, 0x00};
    
    // CLA:0x00
    // INS:0x02 (authenticate)
    // P1 (control byte) and P2 are appended per request
    private static final byte[] REQUEST_U2F_AUTH = new byte[]{0x00, 0x02};
    
    // CLA:0x00
    // INS:0x03 (version)
    // P1:0x00
    // P2:0x00
    private static final byte[] REQUEST_U2F_VERSION = new byte[]{0x00, 0x03, 0x00, 0x00, 0x00};
    
    /**
     * Compared by exact string equality against the version reply, so trailing bytes or whitespace
     * make the check fail.
     */
    private static final String VERSION_U2F = "U2F_V2";
    /**
     * Besides carrying every APDU, its runtime class decides in authenticate whether each key
     * handle is probed before signing: only HidTransport and BleTransport get the probe.
     */
    private final ITransport mTransport;
    /**
     * Produces the client data JSON that both register and authenticate hash and also return
     * unchanged inside their responses.
     */
    private final ClientDataProcessor mClientDataProcessor;
    
    public U2FProcessor(ITransport transport, ClientDataProcessor clientDataProcessor)
    {
        this.mTransport = transport;
        this.mClientDataProcessor = clientDataProcessor;
    }

    // check version
    public boolean getVersion() throws AkException
    {
        FidoLogger.debug(TAG, "getVersion operate");
        
        byte[] sendData;
        byte[] recvData;
        // The version command has no data field, so the shared constant is sent as is.
        sendData = REQUEST_U2F_VERSION;
        recvData =  sendData(sendData);
        
        if (null != recvData)
        {
            // The last two bytes of the reply are the status word and everything before them is
            // the version text; a reply shorter than two bytes, a null reply or any status other
            // than 0x9000 all end in the false return below.
            if (recvData.length >= 2)
            {
               short status = ByteUtils.readShort(recvData, recvData.length - 2);
               if ((short) 0x9000 == status)
               {
                   byte[] versionBytes = Arrays.copyOfRange(recvData, 0, recvData.length - 2);
                   String version = new String(versionBytes, StandardCharsets.UTF_8);
                   FidoLogger.debug(TAG, "version:" + version);
                   return VERSION_U2F.equals(version);
               }
            }
        }
        FidoLogger.debug(TAG, "getVersion end failed");
        return false;
    }
    
    // Dispatches to registration or authentication depending on the request type.
    public AuthenticatorResponse process(RequestOptions request) throws AkException
    {
        // Stays null when the request is neither creation nor request options, so any other
        // RequestOptions subtype gets a null result rather than an exception.
        AuthenticatorResponse result = null;
        if (request instanceof PublicKeyCredentialCreationOptions)
        {
            result = this.register((PublicKeyCredentialCreationOptions) request);
        }
        
        if (request instanceof PublicKeyCredentialRequestOptions)
        {
            result = this.authenticate((PublicKeyCredentialRequestOptions) request);
        }
        
        return result;
    }

    // Registers a new credential through a U2F register command and wraps the result
    // in a "fido-u2f" attestation object.
    public AuthenticatorAttestationResponse register(PublicKeyCredentialCreationOptions request) throws AkException
    {
        FidoLogger.debug(TAG,"register operate");
        
        byte[] sendData;
        byte[] recvData;
        
        // check options
        if (request.getAuthenticatorSelection() != null)
        {
            FidoLogger.debug(TAG,"register operate check selection");
            
            AuthenticatorSelectionCriteria authenticatorSelectionCriteria = request.getAuthenticatorSelection();
            
            // U2F authenticators cannot create resident keys
            if (authenticatorSelectionCriteria.isRequireResidentKey() != null)
            {
                if (authenticatorSelectionCriteria.isRequireResidentKey()) 
                {
                    FidoLogger.debug(TAG,"register operate check selection failed by resident key");
                    throw new AkException((short) 43);
                }
            }
            
            if (authenticatorSelectionCriteria.getUserVerification() != null)
            {
                // U2F authenticators cannot perform user verification
                if (authenticatorSelectionCriteria.getUserVerification() == UserVerificationRequirement.REQUIRED) 
                {
                    FidoLogger.debug(TAG,"register operate check selection failed by uv");
                    throw new AkException((short) 43);
                }
            }
        }

        // A null parameter list skips the algorithm check entirely, while an empty list leaves
        // hasEs256 false and is rejected, because ES256 is the only algorithm this path can
        // produce.
        if (request.getPubKeyCredParams() != null)
        {
            FidoLogger.debug(TAG,"register operate check options");
            
            List<PublicKeyCredentialParameters> list = request.getPubKeyCredParams();
            if (list != null)
            {
                FidoLogger.debug(TAG,"register operate alg check");
                boolean hasEs256 = false;
                for (PublicKeyCredentialParameters param : list)
                {
                    if (param.alg == Algorithm.ES256)
                    {
                        FidoLogger.debug(TAG,"register operate alg fit");
                        hasEs256 = true;
                        break;
                    }
                }
                if (!hasEs256)
                {
                    FidoLogger.debug(TAG,"register operate alg failed");
                    throw new AkException((short) 43);
                }
            }
        }
        
        U2FRegRequest akRequest = new U2FRegRequest();
        // clientdata json
        String clientDataJSONStr = mClientDataProcessor.getClientData(request);
        // The raw JSON bytes are kept as well as their hash, since the response carries them back
        // to the caller.
        byte[] clientDataJson = clientDataJSONStr.getBytes();
        // hash  challenge
        byte[] clientDataHash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            clientDataHash = md.digest(clientDataJson);
            akRequest.challenge = clientDataHash;
            FidoLogger.debug(TAG,"clientData finish");
         } 
         catch (NoSuchAlgorithmException e)
         {
             e.printStackTrace();
             Log.e(TAG, "hash encodeBytes failed!!!");
             throw new AkException((short) 127);
         }
        // hash application
        byte[] rpIdHash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The application parameter is the SHA-256 of the UTF-8 relying party id, and the same
            // hash becomes the first field of the authenticator data built later.
            rpIdHash = md.digest(ByteUtils.toUtf8Bytes(request.getRp().id));
            akRequest.application = rpIdHash;
            FidoLogger.debug(TAG,"rpIdHash finish");
         } 
         catch (NoSuchAlgorithmException e)
         {
             e.printStackTrace();
             Log.e(TAG, "hash encodeBytes failed!!!");
             throw new AkException((short) 127);
         }
        
        // Each excluded handle is probed with the same challenge and application hashes the
        // register command will use; this must happen before the register APDU, so a device that
        // already holds one of these credentials is never asked to create another.
        if (request.getExcludeList() != null)
        {
            FidoLogger.debug(TAG,"exclude list check");
            List<PublicKeyCredentialDescriptor> list = request.getExcludeList();
            if (list != null)
            {
                for (PublicKeyCredentialDescriptor excluded : list) 
                {
                    FidoLogger.debug(TAG,"exclude check");
                    // a key handle known to the authenticator means the credential already exists
                    short status =  checkAuthPolicy(excluded.id, clientDataHash, rpIdHash);
                    // Either status means the device recognised the key handle for this
                    // application, so registration stops with AkException 25; any other status
                    // moves on to the next descriptor.
                    if (status == (short) 0x9000 || status == (short) 0x6985)
                    {
                        FidoLogger.error(TAG,"exclude check failed");
                        throw new AkException((short) 25);
                    }
                }
            }
            FidoLogger.debug(TAG,"exclude check finish");
        }
           
        int length = akRequest.encode().length;
        // The length is written as three bytes, a zero followed by the length high byte then low
        // byte; for a 64-byte body that is 00 00 40. An empty body gets no length field at all.
        byte[] lc = (length == 0) ? new byte[]{} : new byte[]{0x00, (byte) (length >> 8), (byte) length};
        sendData = ByteUtils.concat(REQUEST_U2F_REG, lc, akRequest.encode());  
        recvData =  sendData(sendData);
        U2FRegResponse akResponse = new U2FRegResponse();        
        akResponse.decode(recvData);
        FidoLogger.debug(TAG,"recv:" + akResponse.toString());
        
        // 0x6985: waiting for user presence, repeat the command
        while(akResponse.status == (short) 0x6985)
        {
            FidoLogger.debug(TAG,"6985 , need process again");
            recvData =  sendData(sendData);
            akResponse.decode(recvData);
            FidoLogger.debug(TAG,"recv again:" + akResponse.toString());
        }

        if (akResponse.status != (short) 0x9000)
        {
            FidoLogger.error(TAG,"akResponse is success,status:" + akResponse.status);
            throw new AkException((short) 127);
        }
            
        // credentialId
        byte[] credentialID = akResponse.keyHandle;
        FidoLogger.debug(TAG,"credentialId:" + ByteUtils.toHex(credentialID));
        byte[] userpublickey = akResponse.userPublicKey;
        // The key is expected as 65 bytes, 0x04 then 32 bytes of X and 32 bytes of Y, which is why
        // the copies start at offsets 1 and 33; a shorter array makes these copies throw instead
        // of raising AkException.
        if (userpublickey[0] != 0x04)
        {
            // Leading byte must be 0x04 for uncompressed format.
            FidoLogger.error(TAG,"parse userPublicKey failed,not uncompressed");
            throw new AkException((short) 16);
        }
        byte[] x = new byte[32];
        System.arraycopy(userpublickey, 1, x, 0, 32);
        byte[] y = new byte[32];
        System.arraycopy(userpublickey, 33, y, 0, 32);
        // The two coordinates are rewrapped as an ES256 key object so they can be stored as the
        // credential public key in the attested credential data.
        EccKey coseEncodedCredentialPublicKey = new EccKey(Algorithm.ES256, x, y);
        
        // attestationData, U2F authenticators have an all-zero aaguid
        byte[] aaguid = new byte[16];
        AttestationData attestationData = new AttestationData(aaguid, credentialID, coseEncodedCredentialPublicKey);
        
        // authenticatorData: user present, attested credential data included
        AuthenticatorData authenticatorData = new AuthenticatorData(
                rpIdHash,
                (byte) (0x01 | 0x40),
                0,
                attestationData,
                null
                );
        
        // attestationStatement
        FidoU2fAttestationStatement attestationStatement = new FidoU2fAttestationStatement(
                akResponse.signature, akResponse.attestationCertificate, null);
        
        // attestationObject
        AttestationObject attestationObject = new AttestationObject();
        attestationObject.attStmt = attestationStatement;
        attestationObject.authData = authenticatorData;          
        attestationObject.fmt = "fido-u2f";
        byte[] attestationObjectBytes = null;
        try {
            // encodeServer serialises format, statement and authenticator data to CBOR; a
            // CborException here becomes AkException 16.
            attestationObjectBytes = attestationObject.encodeServer();
        
        } catch (CborException e) {
            e.printStackTrace();
            FidoLogger.errorWithCause(TAG,"attestationObject failed", e);
            throw new AkException((short) 16);
        }
        
        // The key handle doubles as the credential id returned to the caller, and the later
        // authenticate call sends it back unchanged as keyHandle.
        AuthenticatorAttestationResponse response = new AuthenticatorAttestationResponse(clientDataJson, attestationObjectBytes, credentialID);
        
        FidoLogger.debug(TAG,"register end");
        
        return response;
    }

    // Tries every credential of the allow list and returns the assertion of the last
    // one the authenticator signed.
    public AuthenticatorAssertionResponse authenticate(PublicKeyCredentialRequestOptions request) throws AkException
    {
        FidoLogger.debug(TAG,"authenticate operate");
        
        byte[] sendData;
        byte[] recvData;
        AuthenticatorAssertionResponse response = null;
        
        // allow list
        List<PublicKeyCredentialDescriptor> credentialIdlist = request.getAllowList();
        // U2F has no resident keys, so without at least one key handle there is nothing to sign
        // with and the call fails with AkException 43.
        if (null == credentialIdlist || credentialIdlist.size() == 0)
        {
            // Allow list is empty
            FidoLogger.error(TAG,"authenticate failed , allow list is empty");
            throw new AkException((short) 43);
        }
        
        // clientdata json
        String clientDataJSONStr = mClientDataProcessor.getClientData(request);
        byte[] clientDataJson = clientDataJSONStr.getBytes();
        // hash  challenge
        byte[] clientDataHash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            clientDataHash = md.digest(clientDataJson);
            FidoLogger.debug(TAG,"authenticate clientDataHash finish");
        } 
        catch (NoSuchAlgorithmException e)
        {
             e.printStackTrace();
             Log.e(TAG, "hash encodeBytes failed!!!");
             // Unlike register, a missing SHA-256 provider here makes the method return null
             // instead of throwing.
             return null;
        }
        // hash application
        byte[] rpIdHash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            rpIdHash = md.digest(ByteUtils.toUtf8Bytes(request.getRpId()));
            FidoLogger.debug(TAG,"authenticate rpIdHash finish");
        } 
        catch (NoSuchAlgorithmException e)
        {
             e.printStackTrace();
             Log.e(TAG, "hash encodeBytes failed!!!");
             return null;
        }
        
        // Credentials are tried in allow list order, so when several would be accepted the
        // earliest one decides the returned credential id and signature.
        for (PublicKeyCredentialDescriptor credential: credentialIdlist)
        {
            FidoLogger.debug(TAG,"authenticate credential");
            // usb and ble need checkpolicy first
            if (mTransport instanceof HidTransport || mTransport instanceof BleTransport)
            {
                // checkpolicy first
                FidoLogger.debug(TAG,"authenticate usb,checkpolicy first");
                short status =  checkAuthPolicy(credential.id, clientDataHash, rpIdHash);
                FidoLogger.debug(TAG,"authenticate usb,checkpolicy status:" + status);
                // Same rule as the exclude check in register: 0x9000 or 0x6985 means the handle
                // belongs to this application, and any other status skips straight to the next
                // credential without sending a signing command.
                if (status == (short) 0x9000 || status == (short) 0x6985)
                {
                    FidoLogger.debug(TAG,"check success , go on this");
                }
                else
                {
                    FidoLogger.debug(TAG,"check failed , go on next");
                    continue;
                }
            }
            FidoLogger.debug(TAG,"begin authenticate");

            // sign request with control byte 0x08
            U2FAuthRequest akRequest = new U2FAuthRequest();
            // 0x08 is the U2F control value that asks for a signature without enforcing user
            // presence; the control byte travels as P1, not inside the body.
            akRequest.control = 0x08;
            akRequest.challenge = clientDataHash;
            akRequest.application = rpIdHash;
            akRequest.keyHandle = credential.id;
            
            int length = akRequest.encode().length;
            byte[] lc = (length == 0) ? new byte[]{} : new byte[]{0x00, (byte) (length >> 8), (byte) length};
            byte[] p1p2 = new byte[]{(byte)akRequest.control, 0};
            sendData = ByteUtils.concat(REQUEST_U2F_AUTH, p1p2, lc, akRequest.encode());
            recvData =  sendData(sendData);
            
            U2FAuthResponse akResponse = new U2FAuthResponse();
            akResponse.decode(recvData);
            
            FidoLogger.debug(TAG,"authenticate result:" + akResponse.status);
            // Only this fallback path retries on 0x6985; if the first 0x08 attempt itself returns
            // 0x6985 the status is not 0x9000, so the loop logs a failure and moves to the next
            // credential.
            if (akResponse.status == (short) 0x6B00)
            {
                // control byte rejected, retry with enforce-user-presence-and-sign
                akRequest.control = 0x03;
                // The body and its length field are reused unchanged; only P1 changes, which is
                // why lc is not recomputed.
                p1p2 = new byte[]{(byte)akRequest.control, 0};
                sendData = ByteUtils.concat(REQUEST_U2F_AUTH, p1p2, lc, akRequest.encode());
                recvData =  sendData(sendData);
                
                akResponse = new U2FAuthResponse();
                akResponse.decode(recvData);
                FidoLogger.debug(TAG,"authenticate2 result:" + akResponse.status);
                
                // 0x6985: waiting for user presence, repeat the command
                while(akResponse.status == (short) 0x6985)
                {
                    FidoLogger.debug(TAG,"6985 , need process again");
                    recvData =  sendData(sendData);
                    akResponse.decode(recvData);
                    FidoLogger.debug(TAG,"authenticate2 result again:" + akResponse.toString());
                }
            }

            // The loop stops on the first success.
            if (akResponse.status == (short) 0x9000)
            {
                // authenticatorData
                AuthenticatorData authenticatorData = new AuthenticatorData(
                        rpIdHash,
                        (byte)((akResponse.up & 0x01) | (akResponse.up & 0x02)),
                        akResponse.counter,
                        null,
                        null
                        );
                
                byte[] authenticatorDataBytes = null;
                try {
                    authenticatorDataBytes = authenticatorData.encode();
                    
                } catch (CborException e) {
                    e.printStackTrace();
                    FidoLogger.debug(TAG,"authenticate failed by cbor");
                    throw new AkException((short) 16);
                }
                
                // The credential id echoed back is the descriptor's id, the same bytes that were
                // sent as keyHandle.
                response = new AuthenticatorAssertionResponse(clientDataJson, authenticatorDataBytes, akResponse.signature, credential.id);
                break;
            }
            else
            {
                FidoLogger.debug(TAG,"authenticate failed , go on");
            }

        }
        
        // Reached with a null response when every credential was skipped by the probe or returned
        // a non-success status, which ends in AkException 127.
        if (response == null)
        {
            FidoLogger.error(TAG,"authenticate failed by all");
            throw new AkException((short) 127);
        }
        
        FidoLogger.debug(TAG,"authenticate end");
        
        return response;
    }
    
    /**
     * Sends a check-only authenticate, with P1 0x07, and returns the raw status word without
     * interpreting it, leaving register and authenticate to decide which statuses mean the key
     * handle is known; no signature is requested, so one call needs only a single round trip.
     */
    private short checkAuthPolicy(byte[] credentialId, byte[] clientDataHash, byte[] rpIdHash) throws  AkException
    {
        FidoLogger.debug(TAG,"checkAuthPolicy operate");
        
        byte[] sendData;
        byte[] recvData;
        
        // check-only request (control byte 0x07)
        U2FAuthRequest akRequest = new U2FAuthRequest();
        // The challenge still has to be a full hash because the command layout is the same as a
        // real sign request; only the control byte differs.
        akRequest.control = 0x07;
        akRequest.challenge = clientDataHash;
        akRequest.application = rpIdHash;
        akRequest.keyHandle = credentialId;
        
        int length = akRequest.encode().length;
        byte[] lc = (length == 0) ? new byte[]{} : new byte[]{0x00, (byte) (length >> 8), (byte) length};
        byte[] p1p2 = new byte[]{(byte)akRequest.control, 0};
        sendData = ByteUtils.concat(REQUEST_U2F_AUTH, p1p2, lc, akRequest.encode());
        recvData =  sendData(sendData);
        
        U2FAuthResponse akResponse = new U2FAuthResponse();
        akResponse.decode(recvData);
        
        FidoLogger.debug(TAG,"checkAuthPolicy end");
        
        return akResponse.status;
    }

    /**
     * The single path to the transport for every command in this class, adding hex logging of each
     * APDU and reply; whatever exec returns, including null, goes back to the caller unchanged.
     */
    private byte[] sendData(byte[] data) throws AkException
    {
        FidoLogger.debug(TAG, "sendData:" + ByteUtils.toHex(data));

        byte[] recvData = ByteUtils.shortToBytes((short) 0x6985);

        // The empty string is passed as the first argument to exec for every command, and the
        // returned bytes replace the value assigned just above.
        recvData = mTransport.exec("",data);

        FidoLogger.debug(TAG, "recvData:" + ByteUtils.toHex(recvData));

        return recvData;
    }
}
