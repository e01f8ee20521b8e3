/*
 * Runs the client side of the authenticator PIN exchange over an ITransport. getSharedSecret must
 * be called first. It fetches the authenticator's key-agreement key, generates the platform ECDH
 * key under KEY_ENTRY, and stores SHA-256 of the ECDH output as secret. setNewPin and getPinToken
 * need that secret and re-read the platform public key from KEY_ENTRY. They send AES-CBC encrypted
 * data and HMAC tags keyed by the secret. getPinToken stores the decrypted pinToken, which
 * getPinAuth then uses to tag makeCredential/getAssertion data.
 */
package com.garletra.fido2.client.logical;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinResponse;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.EccKey;
import com.garletra.fido2.utils.CryptoUtil;
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

public class ClientPin {
    private final static String TAG = "ClientPin";

    /**
     * Fixed alias of the platform ECDH key pair. The public key sent in later requests is read
     * back from it, so it must match the key used to derive secret.
     */
    private static final String KEY_ENTRY = "platform_pin_key";

    /**
     * SHA-256 of the ECDH shared value, 32 bytes. It stays null until getSharedSecret succeeds,
     * and it is the AES and HMAC key for PIN requests.
     */
    private byte[] secret;
    /**
     * Token decrypted by getPinToken, and the HMAC key in getPinAuth; it stays null until then.
     */
    private byte[] pinToken;
    private final ITransport mTransport;

    protected ClientPin(ITransport transport) {
        this.mTransport = transport;
    }

    /**
     * Sends one clientPIN request and decodes the reply. CBOR encode or decode errors both become
     * AkException.
     */
    private AuthenticatorClientPinResponse execAk(AuthenticatorClientPinRequest request) throws AkException {
        FidoLogger.debug(TAG, "execAk start");
        byte[] akResponse;
        try {
            byte[] akRequest = request.encode();
            // The frame is the command byte followed by the CBOR body, so a 10-byte encoding
            // becomes an 11-byte frame.
            byte[] tmp = new byte[akRequest.length + 1];
            // clientPIN command byte
            tmp[0] = Command.COMMAND_CLIENT_PIN;
            System.arraycopy(akRequest, 0, tmp, 1, akRequest.length);
            akRequest = tmp;
            akResponse = mTransport.exec(null, akRequest);
        } catch (CborException e) {
            e.printStackTrace();
            FidoLogger.errorWithCause(TAG, "execAk failed by encode akRequest", e);
            throw new AkException((short) 16);
        }
        AuthenticatorClientPinResponse response = new AuthenticatorClientPinResponse();
        try {
            response.decode(akResponse);
        } catch (CborException e) {
            e.printStackTrace();
            FidoLogger.errorWithCause(TAG, "execAk failed by decode akResponse", e);
            throw new AkException((short) 16);
        }
        return response;
    }

    //getSharedSecret
    public void getSharedSecret() throws AkException {
        FidoLogger.debug(TAG, "getSharedSecret start");
        AuthenticatorClientPinRequest getSharedSecretRequest = new AuthenticatorClientPinRequest();
        getSharedSecretRequest.pinProtocol = 0x01;
        getSharedSecretRequest.subCommand = AuthenticatorClientPinRequest.CMD_KEY_AGREEMENT;
        getSharedSecretRequest.getKeyAgreement = true;
        AuthenticatorClientPinResponse getSharedSecretResponse = execAk(getSharedSecretRequest);
        // Without the authenticator's key-agreement key no shared secret can be derived.
        if (getSharedSecretResponse.keyAgreement == null)
            throw new AkException((short) 16);
        PublicKey peerKey;
        peerKey = getSharedSecretResponse.keyAgreement.convertPubkey();
        if (peerKey == null) {
            FidoLogger.error(TAG, "aG is null!");
            throw new AkException((short) 49);
        }
        FidoLogger.debug(TAG, "aG:" + ByteUtils.toHex(peerKey.getEncoded()));

        boolean genResult = CryptoUtil.genECDH(KEY_ENTRY);
        if (!genResult) {
            FidoLogger.error(TAG, "getSharedSecret failed by gen ecdh failed");
            throw new AkException((short) 49);
        }
        FidoLogger.debug(TAG, "ecdh gen success");

        // ECDH between the platform key stored under KEY_ENTRY and the authenticator's public key.
        byte[] genSecret = CryptoUtil.genECDHSecret(KEY_ENTRY, peerKey);
        if (genSecret == null) {
            FidoLogger.error(TAG, "getSharedSecret failed by gen secret failed");
            throw new AkException((short) 49);
        }

        // If hashing throws, the exception is only printed and secret keeps its previous value,
        // which is null on a first call.
        try {
            secret = CryptoUtil.sha256(genSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FidoLogger.debug(TAG, "getSharedSecret end");
    }

    //setNewPin
    public boolean setNewPin(String newPinUnicode) throws AkException {
        FidoLogger.debug(TAG, "setNewPin start");

        if (secret == null)
            throw new AkException((short) 49);

        byte[] newPin = validPin(newPinUnicode);
        if (newPin == null)
            throw new AkException((short) 55);
        FidoLogger.debug(TAG, "setNewPin validPin success");

        AuthenticatorClientPinRequest setPinCmd = new AuthenticatorClientPinRequest();
        setPinCmd.pinProtocol = 0x01;
        setPinCmd.subCommand = AuthenticatorClientPinRequest.CMD_SET_PIN;

        ECPublicKey platformPubKey = CryptoUtil.getECDHPubkey(KEY_ENTRY);
        if (platformPubKey == null) {
            FidoLogger.error(TAG, "setNewPin failed by get ECDH key failed!");
            throw new AkException((short) 49);
        }
        // BigInteger.toByteArray is minimal two's-complement, not fixed width. A 33-byte value
        // with a leading 0x00 sign byte is copied from offset 1 to keep the low 32 bytes. A
        // 31-byte value is copied to offset 1, which leaves one leading zero byte.
        byte[] x = platformPubKey.getW().getAffineX().toByteArray();
        if (x.length != 32) {
            byte[] tmp = new byte[32];
            System.arraycopy(x, Math.max(0, x.length - 32), tmp, Math.max(0, 32 - x.length), Math.min(32, x.length));
            x = tmp;
        }
        byte[] y = platformPubKey.getW().getAffineY().toByteArray();
        if (y.length != 32) {
            byte[] tmp = new byte[32];
            System.arraycopy(y, Math.max(0, y.length - 32), tmp, Math.max(0, 32 - y.length), Math.min(32, y.length));
            y = tmp;
        }
        // The platform public key travels with the request so the authenticator can derive the
        // same secret.
        setPinCmd.keyAgreement = new EccKey(Algorithm.ECDH, x, y);
        FidoLogger.debug(TAG, "setNewPin set KeyAgreement success");

        try {
            setPinCmd.newPinEnc = encryptPin(secret, newPin);
            FidoLogger.debug(TAG, "setNewPin gen newPinEnc success");
        } catch (Exception e) {
            FidoLogger.errorWithCause(TAG, "setNewPin failed by encrypt pin", e);
            e.printStackTrace();
            throw new AkException((short) 49);
        }

        try {
            // pinAuth is the first 16 bytes of HMAC-SHA256(secret, newPinEnc).
            setPinCmd.pinAuth = hmac(secret, setPinCmd.newPinEnc, 16);
            FidoLogger.debug(TAG, "setNewPin gen pinAuth success");
        } catch (Exception e) {
            FidoLogger.errorWithCause(TAG, "setNewPin failed by pinAuth", e);
            e.printStackTrace();
            throw new AkException((short) 49);
        }

        AuthenticatorClientPinResponse setPinResponse = execAk(setPinCmd);
        // A non-zero status gives false here, whereas getPinToken throws on failure.
        if (setPinResponse.status == 0x00) {
            FidoLogger.debug(TAG, "setNewPin success");
            return true;
        } else {
            FidoLogger.debug(TAG, "setNewPin failed");
            return false;
        }
    }

    //getPinToken
    public void getPinToken(String pinUnicode) throws AkException {
        FidoLogger.debug(TAG, "getPinToken start");
        if (secret == null) {
            FidoLogger.error(TAG, "getPinToken failed secret is null");
            throw new AkException((short) 49);
        }
        byte[] pin = validPin(pinUnicode);
        if (pin == null) {
            FidoLogger.error(TAG, "getPinToken start pin not valid");
            throw new AkException((short) 55);
        }
        AuthenticatorClientPinRequest getPinTokenCmd = new AuthenticatorClientPinRequest();
        getPinTokenCmd.pinProtocol = 0x01;
        getPinTokenCmd.subCommand = AuthenticatorClientPinRequest.CMD_GET_PIN_TOKEN;

        ECPublicKey platformPubKey = CryptoUtil.getECDHPubkey(KEY_ENTRY);
        if (platformPubKey == null) {
            FidoLogger.error(TAG, "setNewPin failed by get ECDH key failed!");
            throw new AkException((short) 49);
        }
        // Same fixed-width 32-byte normalisation of the coordinates as in setNewPin.
        byte[] x = platformPubKey.getW().getAffineX().toByteArray();
        if (x.length != 32) {
            byte[] tmp = new byte[32];
            System.arraycopy(x, Math.max(0, x.length - 32), tmp, Math.max(0, 32 - x.length), Math.min(32, x.length));
            x = tmp;
        }
        byte[] y = platformPubKey.getW().getAffineY().toByteArray();
        if (y.length != 32) {
            byte[] tmp = new byte[32];
            System.arraycopy(y, Math.max(0, y.length - 32), tmp, Math.max(0, 32 - y.length), Math.min(32, y.length));
            y = tmp;
        }
        getPinTokenCmd.keyAgreement = new EccKey(Algorithm.ECDH, x, y);
        FidoLogger.debug(TAG, "getPinToken set keyAgreement success");

        try {
            // The PIN hash is the first 16 bytes of SHA-256 over the PIN bytes. That is one AES
            // block, encrypted under secret.
            getPinTokenCmd.pinHashEnc = encryptPinHash(secret, sha(pin, 16));
            FidoLogger.debug(TAG, "getPinToken set pinHashEnc success");
        } catch (Exception e) {
            e.printStackTrace();
            FidoLogger.debug(TAG, "getPinToken failed by encrypt");
            throw new AkException((short) 49);
        }
        AuthenticatorClientPinResponse getPinTokenResponse = execAk(getPinTokenCmd);
        if (getPinTokenResponse.status != 0x00) {
            FidoLogger.debug(TAG, "getPinToken failed");
            throw new AkException((short) 49);
        }
        byte[] pinTokenEnc = getPinTokenResponse.pinToken;
        try {
            // Decrypted with AES-CBC under secret using an all-zero IV and no padding, then kept
            // for getPinAuth.
            pinToken = CryptoUtil.aesDecryptCbcNopadd(secret,
                    pinTokenEnc, new byte[16]);
            FidoLogger.debug(TAG, "getPinToken end");
        } catch (Exception e) {
            e.printStackTrace();
            FidoLogger.debug(TAG, "getPinToken failed by decrypt!");
            throw new AkException((short) 49);
        }
    }

    //getPinAuth:for makeCredential/getAssertion
    public byte[] getPinAuth(byte[] data) throws AkException {
        FidoLogger.debug(TAG, "getPinAuth start");
        if (pinToken == null) {
            throw new AkException((short) 49);
        }

        // Stays null if HMAC computation throws, so callers receive null rather than an exception
        // in that case.
        byte[] pinAuth = null;
        try {
            pinAuth = hmac(pinToken, data, 16);
            FidoLogger.debug(TAG, "getPinAuth get pinAuth success");
        } catch (Exception e) {
            e.printStackTrace();
            FidoLogger.errorWithCause(TAG, "getPinAuth failed", e);
        }
        return pinAuth;
    }

    /**
     * Requires at least 4 chars and at most 255 encoded bytes. For example, "1234" gives 4 bytes.
     * Four non-ASCII chars can encode to more bytes than chars.
     */
    private byte[] validPin(String pin) {
        if (pin == null || pin.length() < 4) {
            FidoLogger.error(TAG, "valid pin failed by <4");
            return null;
        }
        byte[] newPin = pin.getBytes();
        if (newPin.length > 255) {
            FidoLogger.error(TAG, "valid pin falied by > 255");
            return null;
        }
        return newPin;
    }

    private byte[] encryptPin(byte[] key, byte[] pin) throws Exception {
        if (pin == null) {
            FidoLogger.error(TAG, "pin not set");
            throw new AkException((short) 49);
        }

        byte[] wrapPin;
        // PINs shorter than 64 bytes are zero-padded to 64. Longer ones are rounded up to whole
        // 16-byte blocks: 70 bytes become 80, 64 stay 64, and 255 becomes 256.
        if (pin.length < 64) {
            wrapPin = new byte[64];
        } else {
            // round up to a multiple of the AES block size
            int paddedLength = (pin.length / 16 + (((pin.length % 16) == 0) ? 0 : 1)) * 16;
            wrapPin = new byte[paddedLength];
        }
        System.arraycopy(pin, 0, wrapPin, 0, pin.length);
        // CBC without padding needs a length that is a multiple of 16, which the zero-fill above
        // guarantees.
        return CryptoUtil.aesEncryptCbcNopadd(key, wrapPin, new byte[16]);
    }

    private byte[] encryptPinHash(byte[] key, byte[] pinHash) throws Exception {
        // Exactly one AES block is accepted, matching the 16-byte truncation done by sha.
        if (pinHash.length != 16) {
            FidoLogger.error(TAG, "pin hash length not fit");
            throw new AkException((short) 49);
        }
        return CryptoUtil.aesEncryptCbcNopadd(key, pinHash, new byte[16]);
    }

    /**
     * The result is always 16 bytes: leftCut leading digest bytes are copied and the rest stay
     * zero. Every caller passes 16.
     */
    private byte[] hmac(byte[] key, byte[] data, int leftCut) throws Exception {
        byte[] digest = CryptoUtil.hmacSha256(key, data);
        if (digest.length < 16) {
            throw new IllegalArgumentException("hmac failed");
        }
        byte[] result = new byte[16];
        System.arraycopy(digest, 0, result, 0, leftCut);
        return result;
    }

    /**
     * Same truncation as hmac, applied to a plain SHA-256 digest.
     */
    private byte[] sha(byte[] data, int leftCut) throws Exception {
        byte[] digest = CryptoUtil.sha256(data);
        if (digest.length < 16) {
            throw new IllegalArgumentException("sha256 failed");
        }
        byte[] result = new byte[16];
        System.arraycopy(digest, 0, result, 0, leftCut);
        return result;
    }
}
