/*
 * Runs the responding side of the QR-initiated Noise handshake and then holds the resulting
 * traffic keys. handleHandshake derives a 32-byte pre-shared key from the QR data and decodes the
 * identity public key. parseHandshakeRequest then rebuilds the symmetric state and checks the
 * peer's first message. buildHandshakeResponse adds a fresh ephemeral key and two ECDH secrets.
 * The order parse, build, split is required because each step extends the same state.
 */
package com.garletra.fido2.client.hybrid;

import java.security.interfaces.ECPublicKey;

import app.noise.Hkdf;
import app.noise.SymmetricState;
import app.noise.X962Codec;
import app.qrcode.QrDataDecoder;
import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.FidoLogger;

public class QrAuthenticatorCrypto extends HybridCrypto {
    public final QrDataDecoder qrInfo;

    public QrAuthenticatorCrypto(QrDataDecoder qrInfo) {
        super();
        this.qrInfo = qrInfo;
    }

    public byte[] handleHandshake(byte[] request) {
        FidoLogger.info("QRAuthenticatorCrypto", "onHandshake msg:" + ByteUtils.toHex(request));
        // Pre-shared key for the handshake (32 bytes)
        byte[] psk = Hkdf.hkdf(qrInfo.plaintext, qrInfo.getQrKey(), ByteUtils.intToBytesLittleEndian(3), 32);
        // Parse the identity public key
        ECPublicKey identityKey = X962Codec.decodePublicKey(qrInfo.getPublicKey());
        // A key that fails to decode ends the handshake before any state is created.
        if (identityKey == null) {
            FidoLogger.error("QRAuthenticatorCrypto", "onHandshake failed by identityKey parse:" + ByteUtils.toHex(qrInfo.getPublicKey()));
            return null;
        }
        // Parse the handshake message
        byte[] peerEphemeralKeyBytes = parseHandshakeRequest(request, psk, identityKey);
        // Null covers both a request that is too short and a handshake ciphertext that does not
        // decrypt to an empty payload.
        if (peerEphemeralKeyBytes == null) {
            FidoLogger.error("QRAuthenticatorCrypto", "onHandshake parseHandshakeRequest failed!");
            return null;
        }
        // Parse the peer's ephemeral key from the handshake request
        ECPublicKey peerEphemeralKey = X962Codec.decodePublicKey(peerEphemeralKeyBytes);
        if (peerEphemeralKey == null) {
            FidoLogger.error("QRAuthenticatorCrypto", "onHandshake parse peer key failed:" + ByteUtils.toHex(peerEphemeralKeyBytes));
            return null;
        }
        // Package up the handshake response, then derive the traffic keys
        byte[] response = buildHandshakeResponse(peerEphemeralKey, identityKey);
        // split must come after buildHandshakeResponse, whose mixKey calls set the chaining key
        // these keys derive from. Index 0 receives and index 1 sends, the reverse of the
        // initiating side.
        byte[][] split_keys = this.state.split();
        this.receiveKey = split_keys[0];
        this.sendKey = split_keys[1];
        this.handshakeHash = this.state.getHandshakeHash();
        FidoLogger.debug("QRAuthenticatorCrypto", "onHandshake handshake:" + ByteUtils.toHex(this.handshakeHash));
        return response;
    }

    public final byte[] buildHandshakeResponse(ECPublicKey peerEphemeralKey, ECPublicKey identityKey) {
        FidoLogger.info("QRAuthenticatorCrypto", "packageHandshakeResponse");
        // A new ephemeral key pair is generated under the same alias that both ECDH calls below
        // use.
        CryptoUtil.generateEcdhKeyPair("cable");
        ECPublicKey selfEphemeralKey = CryptoUtil.getEcdhPublicKey("cable");
        if (selfEphemeralKey == null) {
            FidoLogger.error("QRAuthenticatorCrypto", "packageHandshakeResponse failed by getECDHPubkey");
            return null;
        }
        byte[] selfEphemeralKeyBytes = X962Codec.encodeUncompressed(selfEphemeralKey);
        if (selfEphemeralKeyBytes == null) {
            FidoLogger.error("QRAuthenticatorCrypto", "packageHandshakeResponse failed by selfEphemeralKeyBytes is null");
            return null;
        }
        FidoLogger.debug("QRAuthenticatorCrypto", "packageHandshakeResponse selfEphemeralKeyBytes:" + ByteUtils.toHex(selfEphemeralKeyBytes));
        // Mixing the ephemeral key into both hash and key mirrors what the initiator does with its
        // own ephemeral key.
        this.state.mixHash(selfEphemeralKeyBytes);
        this.state.mixKey(selfEphemeralKeyBytes);
        // The first secret pairs this ephemeral key with the peer's ephemeral key, and the second
        // pairs it with the identity key. The initiator mixes its matching secrets in the same
        // order; swapping them makes the initiator's decrypt fail.
        byte[] secret1 = CryptoUtil.genEcdhSecret("cable", peerEphemeralKey);
        this.state.mixKey(secret1);
        byte[] secret2 = CryptoUtil.genEcdhSecret("cable", identityKey);
        this.state.mixKey(secret2);
        // Encrypts no payload; the initiator accepts the response only if this decrypts to
        // nothing.
        byte[] ciphertext = this.state.encryptAndHash(null);
        FidoLogger.debug("QRAuthenticatorCrypto", "packageHandshakeResponse ciphertext:" + ByteUtils.toHex(ciphertext));
        // Assemble handshake response
        byte[] response = new byte[selfEphemeralKeyBytes.length + ciphertext.length];
        System.arraycopy(selfEphemeralKeyBytes, 0, response, 0, selfEphemeralKeyBytes.length);
        System.arraycopy(ciphertext, 0, response, selfEphemeralKeyBytes.length, ciphertext.length);
        FidoLogger.debug("QRAuthenticatorCrypto", "packageHandshakeResponse response:" + ByteUtils.toHex(response));
        return response;
    }

    public final byte[] parseHandshakeRequest(byte[] request, byte[] psk, ECPublicKey identityKey) {
        FidoLogger.debug("QRAuthenticatorCrypto", "parseHandshakeRequest re_quest:" + ByteUtils.toHex(request));
        // Remote companion's ephemeral key is always first 1 + 32 + 32 bytes
        // uncompressed point format:[0x04 | x(32bytes) | y(32bytes)]
        if (request == null || request.length < 65) {
            FidoLogger.error("QRAuthenticatorCrypto", "parseHandshakeRequest request too short");
            return null;
        }
        // Example: a request of 65 + 16 bytes splits into a 65-byte point and a 16-byte
        // ciphertext, while exactly 65 bytes leaves an empty ciphertext.
        byte[] peerEphemeralKeyBytes = new byte[65];
        System.arraycopy(request, 0, peerEphemeralKeyBytes, 0, 65);
        // Remaining bytes are the handshake ciphertext
        byte[] cipherText = new byte[request.length - 65];
        System.arraycopy(request, 65, cipherText, 0, request.length - 65);
        FidoLogger.debug("QRAuthenticatorCrypto", "parseHandshakeRequest peerEphemeralKeyBytes:" + ByteUtils.toHex(peerEphemeralKeyBytes) + " cipherText:" + ByteUtils.toHex(cipherText));
        // Noise handshake: prologue=0x01 and pre-shared-key
        this.state = new SymmetricState(1);
        // mixHash(prologue)
        this.state.mixHash(new byte[]{1});
        // mixHash(identityKey)
        this.state.mixHashPoint(identityKey);
        //Noise前期固定的密钥是32个字节
        this.state.mixKeyAndHash(psk);
        this.state.mixHash(peerEphemeralKeyBytes);
        this.state.mixKey(peerEphemeralKeyBytes);
        // A non-empty result from decryptAndHash() means the request is invalid.
        byte[] clearText = this.state.decryptAndHash(cipherText);

        // The initiator encrypts an empty payload, so any recovered bytes mean the request is
        // rejected.
        if (clearText.length > 0) {
            FidoLogger.error("QRAuthenticatorCrypto", "parseHandshakeRequest decryptAndHash failed!");
            return null;
        }
        return peerEphemeralKeyBytes;
    }
}
