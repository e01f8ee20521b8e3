/*
 * Runs the client side of PIN protocol 1 against an authenticator over the given Transport, using
 * the clientPin command for each exchange. Calls must come in order. getSharedSecret fetches the
 * authenticator's key-agreement key, creates the platform ECDH pair under the "platform_pin_key"
 * alias and keeps SHA-256 of the ECDH result as sharedSecret. getPinToken then sends the platform
 * public key with the AES-encrypted PIN hash and stores the decrypted pinToken. getPinAuth finally
 * derives a 16-byte HMAC over a client data hash from that token. Skipping a step leaves its field
 * null, and the next step throws code 56.
 */
package fido.client;

import co.nstant.in.cbor.CborException;

import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.FidoLogger;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinResponse;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.CredentialPublicKey;
import com.garletra.fido2.param.model.EccKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ClientPinProtocol {
    /**
     * Set only by a successful getPinToken and null until then, which makes getPinAuth refuse with
     * code 56.
     */
    public byte[] pinToken = null;
    /**
     * SHA-256 of the ECDH output from getSharedSecret, used as the AES key both to encrypt the PIN
     * hash and to decrypt the returned token.
     */
    public byte[] sharedSecret = null;
    public final Transport transport;

    public ClientPinProtocol(Transport transport) {
        this.transport = transport;
    }

    public byte[] getPinAuth(byte[] clientDataHash) throws AkException {
        FidoLogger.debug("ClientPin", "getPinAuth start");
        if (this.pinToken == null) {
            throw new AkException((byte) 56);
        }
        byte[] pinAuth = null;
        // Any failure inside computePinAuth is logged and turned into a null return, so callers
        // see null rather than an exception.
        try {
            pinAuth = computePinAuth(this.pinToken, clientDataHash, 16);
            FidoLogger.debug("ClientPin", "getPinAuth get pinAuth success");
            return pinAuth;
        } catch (Exception e) {
            FidoLogger.errorWithCause("ClientPin", "getPinAuth failed", e);
            return pinAuth;
        }
    }

    public void getPinToken(String pin) throws AkException {
        FidoLogger.info("ClientPin", "getPinToken start");
        if (this.sharedSecret == null) {
            FidoLogger.error("ClientPin", "getPinToken failed secret is null");
            throw new AkException((byte) 56);
        }
        byte[] pinBytes = getPinBytes(pin);
        if (pinBytes == null) {
            FidoLogger.error("ClientPin", "getPinToken start pin not valid");
            throw new AkException((byte) 55);
        }
        AuthenticatorClientPinRequest request = new AuthenticatorClientPinRequest();
        request.pinProtocol = (byte) 1;
        request.subCommand = AuthenticatorClientPinRequest.CMD_GET_PIN_TOKEN;
        // Relies on getSharedSecret having generated the pair under the same alias, so the public
        // key sent here belongs to the pair behind the shared secret.
        ECPublicKey ecPublicKey = CryptoUtil.getEcdhPublicKey("platform_pin_key");
        if (ecPublicKey == null) {
            FidoLogger.error("ClientPin", "getPinToken failed by get ECDH key failed!");
            throw new AkException((byte) 56);
        }
        // Drop the leading sign byte or left-pad with zeros so each coordinate is 32 bytes.
        byte[] x = ecPublicKey.getW().getAffineX().toByteArray();
        if (x.length != 32) {
            byte[] tx = new byte[32];
            // For example, a 33-byte value (sign byte plus 32) is copied from offset 1 into all 32
            // bytes, while a 31-byte value is copied to offset 1, leaving one leading zero.
            System.arraycopy(x, Math.max(0, x.length - 32), tx, Math.max(0, 32 - x.length), Math.min(x.length, 32));
            x = tx;
        }
        byte[] y = ecPublicKey.getW().getAffineY().toByteArray();
        if (y.length != 32) {
            byte[] ty = new byte[32];
            System.arraycopy(y, Math.max(0, y.length - 32), ty, Math.max(0, 32 - y.length), Math.min(y.length, 32));
            y = ty;
        }
        request.keyAgreement = new EccKey(Algorithm.ECDH, x, y);
        FidoLogger.info("ClientPin", "getPinToken set keyAgreement success");
        try {
            // The PIN hash is the first 16 bytes of SHA-256(pin), exactly one AES block, which
            // encryptPinHash requires because it uses no padding.
            byte[] pinHash = hashPin(pinBytes, 16);
            request.pinHashEnc = encryptPinHash(this.sharedSecret, pinHash);
            FidoLogger.info("ClientPin", "getPinToken set pinHashEnc success");
        } catch (Exception e) {
            FidoLogger.error("ClientPin", "getPinToken failed by encrypt");
            throw new AkException((byte) 56);
        }
        AuthenticatorClientPinResponse pinResponse = execute(request);
        FidoLogger.info("ClientPin", "getPinTokenResponse: " + ((int) pinResponse.status));
        // Status 0 means success; every other status is rethrown as an AkException with that same
        // code, and the 50 and 49 branches only add specific log lines.
        if (pinResponse.status == 0) {
            byte[] tokenEnc = pinResponse.pinToken;
            try {
                // The token is decrypted with the shared secret and a 16-byte IV of zeros, the
                // same IV used when encrypting the PIN hash.
                this.pinToken = CryptoUtil.aesDecryptCbcNoPadding(this.sharedSecret, tokenEnc, new byte[16]);
                FidoLogger.info("ClientPin", "getPinToken end");
                return;
            } catch (Exception e) {
                FidoLogger.error("ClientPin", "getPinToken failed by decrypt!");
                throw new AkException((byte) 56);
            }
        } else if (pinResponse.status == 50) {
            FidoLogger.error("ClientPin", "getPinToken pin blocked");
            throw new AkException((byte) 50);
        } else if (pinResponse.status == 49) {
            FidoLogger.error("ClientPin", "getPinToken pin invalid");
            throw new AkException((byte) 49);
        } else {
            throw new AkException(pinResponse.status);
        }
    }

    public void getSharedSecret() throws AkException {
        FidoLogger.info("ClientPin", "getSharedSecret start");
        AuthenticatorClientPinRequest request = new AuthenticatorClientPinRequest();
        request.pinProtocol = (byte) 1;
        request.subCommand = AuthenticatorClientPinRequest.CMD_KEY_AGREEMENT;
        // Only the authenticator's key-agreement key is requested here; a response without one
        // fails with code 16.
        request.getKeyAgreement = true;
        AuthenticatorClientPinResponse pinResponse = execute(request);
        CredentialPublicKey ecKey = pinResponse.keyAgreement;
        if (ecKey == null) {
            throw new AkException((byte) 16);
        }
        PublicKey aG = ecKey.convertPubkey();
        if (aG == null) {
            FidoLogger.error("ClientPin", "aG is null!");
            throw new AkException((byte) 56);
        }
        FidoLogger.debug("ClientPin", "aG:" + ByteUtils.toHex(aG.getEncoded()));
        boolean generated = CryptoUtil.generateEcdhKeyPair("platform_pin_key");
        if (!generated) {
            FidoLogger.error("ClientPin", "getSharedSecret failed by gen ecdh failed");
            throw new AkException((byte) 56);
        }
        byte[] z = CryptoUtil.genEcdhSecret("platform_pin_key", aG);
        if (z == null) {
            FidoLogger.error("ClientPin", "getSharedSecret failed by gen secret failed");
            throw new AkException((byte) 56);
        }
        try {
            this.sharedSecret = CryptoUtil.sha256(z);
        } catch (Exception e) {
        }
        FidoLogger.info("ClientPin", "getSharedSecret end");
    }

    /**
     * Accepts only a 16-byte hash, since AES-CBC without padding needs whole blocks; other lengths
     * fail with code 49. The IV is 16 zero bytes.
     */
    public final byte[] encryptPinHash(byte[] sharedSecret, byte[] pinHash) throws AkException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (pinHash.length != 16) {
            FidoLogger.error("ClientPin", "pin hash length not fit");
            throw new AkException((byte) 49);
        }
        byte[] iv = new byte[16];
        return CryptoUtil.aesEncryptCbcNoPadding(sharedSecret, pinHash, iv);
    }

    /**
     * Sends the request under the clientPin command and decodes the reply; a CBOR decode failure
     * becomes code 16.
     */
    public final AuthenticatorClientPinResponse execute(AuthenticatorClientPinRequest request) throws AkException {
        try {
            byte[] val = this.transport.exec(Command.COMMAND_CLIENT_PIN, request);
            AuthenticatorClientPinResponse response = new AuthenticatorClientPinResponse();
            response.decode(val);
            return response;
        } catch (CborException e) {
            FidoLogger.errorWithCause("ClientPin", "execAk failed by cbor", e);
            throw new AkException((byte) 16);
        }
    }

    /**
     * HMAC-SHA-256 yields 32 bytes, and the first length bytes (16 from getPinAuth) are kept in a
     * 16-byte array.
     */
    public final byte[] computePinAuth(byte[] key, byte[] data, int length) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] tmp = CryptoUtil.hmacSha256(key, data);
        if (tmp.length < 16) {
            throw new IllegalArgumentException("hmac failed");
        }
        byte[] pinAuth = new byte[16];
        System.arraycopy(tmp, 0, pinAuth, 0, length);
        return pinAuth;
    }

    /**
     * Applies the same truncation as computePinAuth to SHA-256, so with length 16 a 32-byte digest
     * becomes its leading 16 bytes.
     */
    public final byte[] hashPin(byte[] pin, int length) throws NoSuchAlgorithmException {
        byte[] tmp = CryptoUtil.sha256(pin);
        if (tmp.length < 16) {
            throw new IllegalArgumentException("sha256 failed");
        }
        byte[] pinHash = new byte[16];
        System.arraycopy(tmp, 0, pinHash, 0, length);
        return pinHash;
    }

    /**
     * Returns null for a PIN shorter than 4 characters or longer than 255 encoded bytes, and
     * getPinToken maps null to code 55. The lower bound counts characters while the upper bound
     * counts bytes in the default charset, so "1234" passes with 4 bytes and "abc" fails.
     */
    public final byte[] getPinBytes(String strPin) {
        if (strPin == null || strPin.length() < 4) {
            FidoLogger.error("ClientPin", "valid pin failed by <4");
            return null;
        }
        byte[] utf8Pin = strPin.getBytes();
        if (utf8Pin.length > 255) {
            FidoLogger.error("ClientPin", "valid pin failed by > 255");
            return null;
        }
        return utf8Pin;
    }
}
