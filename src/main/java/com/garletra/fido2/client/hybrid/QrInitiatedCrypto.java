/*
 * Runs the initiating side of the QR-based Noise handshake. initiateHandshake creates the
 * symmetric state, mixes in a pre-shared key and the QR source's public key, and returns a fresh
 * ephemeral key plus an encrypted empty payload. processHandshakeResponse must then be called on
 * the same object: it continues that state, mixes two ECDH secrets and splits out the traffic
 * keys. Both methods are synchronized, so two threads cannot extend the state at once.
 */
package com.garletra.fido2.client.hybrid;

import java.nio.ByteBuffer;
import java.security.interfaces.ECPublicKey;

import app.noise.Hkdf;
import app.noise.SymmetricState;
import app.noise.X962Codec;
import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.FidoLogger;
import com.garletra.fido2.client.hybrid.qr.QrContentsEncoder;

public class QrInitiatedCrypto extends HybridCrypto {
    public final QrContentsEncoder qrSource;
    public QrInitiatedCrypto(QrContentsEncoder qrSource) {
        super();
        this.qrSource = qrSource;
    }

    public synchronized byte[] initiateHandshake() {
        FidoLogger.debug("QRInitiatedCrypto", "doHandshake");
        byte[] psk = Hkdf.hkdf(
                qrSource.getPlainAdvertData(),
                qrSource.getQrKey(), // Secret 密码
                ByteUtils.intToBytesLittleEndian(3),
                32);
        // This must be the same public key the responder mixes as its identity key, or the two
        // handshake hashes diverge.
        ECPublicKey peerPublicKey = qrSource.getEcdhPublicKey();
        this.state = new SymmetricState(1);
        this.state.mixHash(new byte[]{1});
        this.state.mixHashPoint(peerPublicKey);
        this.state.mixKeyAndHash(psk);
        // On failure, null is returned after the state has already been reset, and no keys are
        // produced.
        boolean keyPairGenerated = CryptoUtil.generateEcdhKeyPair("ecdh_ephemeral_key");
        if (!keyPairGenerated) {
            FidoLogger.debug("QRInitiatedCrypto", "genECDH failed:" + keyPairGenerated);
            return null;
        }
        byte[] ephemeralKeyBytes = X962Codec.encodeUncompressed(CryptoUtil.getEcdhPublicKey("ecdh_ephemeral_key"));
        FidoLogger.debug("QRInitiatedCrypto", "doHandshake ephemeralKeyBytes:" + ByteUtils.toHex(ephemeralKeyBytes));
        this.state.mixHash(ephemeralKeyBytes);
        this.state.mixKey(ephemeralKeyBytes);
        byte[] ciphertext = this.state.encryptAndHash(null);
        ByteBuffer request = ByteBuffer.allocate(ephemeralKeyBytes.length + ciphertext.length);
        request.put(ephemeralKeyBytes)
                .put(ciphertext);
        return request.array();
    }

    public synchronized void processHandshakeResponse(byte[] response) {
        FidoLogger.debug("QRInitiatedCrypto", "processHandshakeResponse:" + ByteUtils.toHex(response));
        // peer public key is 65 bytes (uncompressed point)
        if (response == null || response.length < 65) {
            FidoLogger.error("QRInitiatedCrypto", "processHandshakeResponse response too short");
            // Returning early leaves sendKey and receiveKey null, so isReady stays false.
            return;
        }
        byte[] peerPointBytes = new byte[65];
        System.arraycopy(response, 0, peerPointBytes, 0, peerPointBytes.length);
        FidoLogger.debug("QRInitiatedCrypto", "processHandshakeResponse peerPointBytes:" + ByteUtils.toHex(peerPointBytes));
        byte[] ciphertext = new byte[response.length - peerPointBytes.length];
        System.arraycopy(response, peerPointBytes.length, ciphertext, 0, response.length - peerPointBytes.length);
        this.state.mixHash(peerPointBytes);
        this.state.mixKey(peerPointBytes);
        ECPublicKey peerEcdhPublicKey = X962Codec.decodePublicKey(peerPointBytes);
        // The ephemeral-ephemeral secret comes first, then the secret from the QR source's key,
        // matching the order of secret1 and secret2 on the responder.
        byte[] secret1 = CryptoUtil.genEcdhSecret("ecdh_ephemeral_key", peerEcdhPublicKey);
        this.state.mixKey(secret1);
        byte[] secret2 = this.qrSource.deriveSharedKey(peerEcdhPublicKey);
        this.state.mixKey(secret2);
        byte[] clearText = this.state.decryptAndHash(ciphertext);
        FidoLogger.debug("QRInitiatedCrypto", "processHandshakeResponse:" + ByteUtils.toHex(clearText));
        // The responder encrypts no payload, so any recovered bytes fail the handshake and leave
        // the keys unset.
        if (clearText.length > 0) {
            FidoLogger.error("QRInitiatedCrypto", "processHandshakeResponse decryptAndHash failed!");
            return;
        }
        byte[][] split_keys = this.state.split();
        // Index 0 sends and index 1 receives, the reverse of the responder, so each side's send
        // key is the other side's receive key.
        this.sendKey = split_keys[0];
        this.receiveKey = split_keys[1];
    }
}
