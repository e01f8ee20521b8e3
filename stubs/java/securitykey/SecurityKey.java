/*
 * Stands for a roaming FIDO security key (the hardware token outside the phone). CTAP2 commands
 * are computed by the project's own software authenticator (AkProcessor); the key adds what a
 * token has of its own: a client PIN (protocol 1: key agreement, PIN token, retries), sign-in
 * without an allow list over all its accounts for the rp (getNextAssertion), and for a U2F-only
 * key the U2F version/register/authenticate APDUs with its own key pairs. Its three radio sides
 * carry the frames: hid (CTAPHID reports, USB), nfc (ISO 7816 APDUs), ble (FIDO BLE frames).
 */
package securitykey;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.garletra.fido2.ak.implement.AuthenticatorStore;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetInfoResponse;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.EccKey;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialType;
import com.garletra.fido2.transport.AkProcessor;
import com.garletra.fido2.transport.DefaultAuthenticatorInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityKey {
    public final AkProcessor authenticator;
    public final String pin;
    public final boolean u2fOnly;
    public int pinRetries = 8;
    private final KeyPair pinKey;
    private final byte[] pinToken = new byte[32];
    private final HashMap<String, KeyPair> u2fKeys = new HashMap<>();
    private int counter;
    private final java.util.List<byte[]> nextAssertions = new java.util.ArrayList<>();
    private ByteArrayOutputStream chained = new ByteArrayOutputStream();
    private ByteArrayOutputStream bleRequest;
    private int bleLength;

    /**
     * pin null: no PIN set. u2fOnly: the key answers U2F APDUs and refuses CTAP2.
     */
    public SecurityKey(Context context, String pin, boolean u2fOnly) throws Exception {
        authenticator = new AkProcessor(context, new DefaultAuthenticatorInfo());
        this.pin = pin;
        this.u2fOnly = u2fOnly;
        pinKey = newEcKey();
        new java.security.SecureRandom().nextBytes(pinToken);
    }

    private static KeyPair newEcKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * One CTAP2 command (command byte, then CBOR). Returns null when the key has no CTAP2.
     */
    public synchronized byte[] cbor(byte[] command) {
        if (u2fOnly) {
            return null;
        }
        try {
            if (command[0] == 4 && pin != null) {
                // The token's own options: a PIN is set and there is no built-in user verification.
                AuthenticatorGetInfoResponse info = new AuthenticatorGetInfoResponse();
                info.decode(authenticator.process(command));
                info.object.option.clientPin = true;
                info.object.option.uv = false;
                info.object.option.plat = false;
                return info.encode();
            }
            if (command[0] == 6) {
                return clientPin(Arrays.copyOfRange(command, 1, command.length));
            }
            if (command[0] == 8) {
                return nextAssertions.isEmpty() ? new byte[]{0x30} : nextAssertions.remove(0);
            }
            if (command[0] == 2) {
                AuthenticatorGetAssertionRequest request = new AuthenticatorGetAssertionRequest();
                request.decode(Arrays.copyOfRange(command, 1, command.length));
                if (request.allowList == null || request.allowList.isEmpty()) {
                    return discoverable(request);
                }
            }
            if (command[0] == 1 || command[0] == 2) {
                // The touch: the in-app authenticator arms its key in a pre-call (0x78 / 0x79)
                // with the same body before it creates or signs.
                command = withExtensions(command);
                byte[] pre = command.clone();
                pre[0] = (byte) (command[0] == 1 ? 0x78 : 0x79);
                byte[] armed = authenticator.process(pre);
                if (armed[0] != 0) {
                    return armed;
                }
            }
        } catch (Exception e) {
            return new byte[]{0x7F};
        }
        return authenticator.process(command);
    }

    /**
     * getAssertion without an allow list: one assertion for each credential the key holds for the
     * rp, naming its account; the first tells how many there are, getNextAssertion (0x08) gives
     * the others in turn.
     */
    private byte[] discoverable(AuthenticatorGetAssertionRequest request) throws Exception {
        nextAssertions.clear();
        java.util.List<AuthenticatorStore.RegistrationRecord> held = authenticator.authenticator.store.getRegistrations(request.rpId);
        for (AuthenticatorStore.RegistrationRecord record : held) {
            request.allowList = java.util.Collections.singletonList(new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY, record.credentialId));
            ByteArrayOutputStream one = new ByteArrayOutputStream();
            one.write(2);
            one.write(request.encode());
            byte[] answer = cbor(one.toByteArray());
            if (answer[0] != 0) {
                return answer;
            }
            AuthenticatorGetAssertionResponse assertion = new AuthenticatorGetAssertionResponse();
            assertion.decode(answer);
            assertion.object.user = record.user;
            assertion.object.numberOfCredentials = nextAssertions.isEmpty() ? held.size() : 0;
            nextAssertions.add(assertion.encode());
        }
        // 0x2E: no credentials
        return nextAssertions.isEmpty() ? new byte[]{0x2E} : nextAssertions.remove(0);
    }

    /**
     * A request without extensions (key 6 of makeCredential, 4 of getAssertion) gets an empty map:
     * the token treats a missing map as no extensions, the in-app authenticator expects one.
     */
    private static byte[] withExtensions(byte[] command) throws Exception {
        co.nstant.in.cbor.model.Map body = (co.nstant.in.cbor.model.Map) co.nstant.in.cbor.CborDecoder.decode(
                Arrays.copyOfRange(command, 1, command.length)).get(0);
        co.nstant.in.cbor.model.UnsignedInteger key = new co.nstant.in.cbor.model.UnsignedInteger(command[0] == 1 ? 6 : 4);
        if (body.get(key) == null) {
            body.put(key, new co.nstant.in.cbor.model.Map());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command[0]);
        new co.nstant.in.cbor.CborEncoder(out).encode(body);
        return out.toByteArray();
    }

    private byte[] clientPin(byte[] body) throws Exception {
        AuthenticatorClientPinRequest request = new AuthenticatorClientPinRequest();
        request.decode(body);
        AuthenticatorClientPinResponse response = new AuthenticatorClientPinResponse();
        if (pin == null || request.pinProtocol != 1) {
            return new byte[]{0x01};
        }
        if (request.subCommand == AuthenticatorClientPinRequest.CMD_KEY_AGREEMENT) {
            ECPublicKey key = (ECPublicKey) pinKey.getPublic();
            response.keyAgreement = new EccKey(Algorithm.ECDH, coordinate(key.getW().getAffineX()), coordinate(key.getW().getAffineY()));
        } else if (request.subCommand == AuthenticatorClientPinRequest.CMD_GET_PIN_TOKEN) {
            if (pinRetries == 0) {
                return new byte[]{0x32};
            }
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(pinKey.getPrivate());
            agreement.doPhase(request.keyAgreement.convertPubkey(), true);
            byte[] secret = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            byte[] pinHash = aes(Cipher.DECRYPT_MODE, secret, request.pinHashEnc);
            byte[] expected = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(pin.getBytes("UTF-8")), 16);
            if (!MessageDigest.isEqual(expected, pinHash)) {
                pinRetries--;
                return new byte[]{(byte) (pinRetries == 0 ? 0x32 : 0x31)};
            }
            pinRetries = 8;
            response.pinToken = aes(Cipher.ENCRYPT_MODE, secret, pinToken);
        } else {
            return new byte[]{0x01};
        }
        response.status = 0;
        return response.encode();
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /**
     * One U2F APDU (CLA INS P1 P2, then extended Lc and data); the reply ends with the status word.
     */
    public synchronized byte[] apdu(byte[] apdu) {
        try {
            byte ins = apdu[1];
            byte p1 = apdu[2];
            byte[] data = apdu.length > 7 ? Arrays.copyOfRange(apdu, 7, 7 + (((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff))) : new byte[0];
            if (ins == 0x03) {
                return concat("U2F_V2".getBytes("US-ASCII"), sw(0x9000));
            }
            if (ins == 0x01) {
                KeyPair user = newEcKey();
                byte[] keyHandle = new byte[32];
                new java.security.SecureRandom().nextBytes(keyHandle);
                u2fKeys.put(Arrays.toString(concat(Arrays.copyOfRange(data, 32, 64), keyHandle)), user);
                byte[] publicKey = point((ECPublicKey) user.getPublic());
                KeyStore.PrivateKeyEntry attestation = attestation();
                byte[] signed = sign(attestation.getPrivateKey(), concat(new byte[]{0}, Arrays.copyOfRange(data, 32, 64),
                        Arrays.copyOfRange(data, 0, 32), keyHandle, publicKey));
                return concat(new byte[]{5}, publicKey, new byte[]{32}, keyHandle,
                        attestation.getCertificate().getEncoded(), signed, sw(0x9000));
            }
            if (ins == 0x02) {
                byte[] keyHandle = Arrays.copyOfRange(data, 65, 65 + (data[64] & 0xff));
                KeyPair user = u2fKeys.get(Arrays.toString(concat(Arrays.copyOfRange(data, 32, 64), keyHandle)));
                if (user == null) {
                    return sw(0x6A80);
                }
                if (p1 == 0x07) {
                    // Check only: the handle is known, so the key would sign after a touch.
                    return sw(0x6985);
                }
                byte[] signedData = concat(new byte[]{1}, ByteBuffer.allocate(4).putInt(++counter).array());
                byte[] signature = sign(user.getPrivate(), concat(Arrays.copyOfRange(data, 32, 64), signedData, Arrays.copyOfRange(data, 0, 32)));
                return concat(signedData, signature, sw(0x9000));
            }
            return sw(0x6D00);
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private static KeyStore.PrivateKeyEntry attestation() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("u2f_attestation")) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder("u2f_attestation", KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        return new KeyStore.PrivateKeyEntry((PrivateKey) store.getKey("u2f_attestation", null),
                store.getCertificateChain("u2f_attestation"));
    }

    private static byte[] point(ECPublicKey key) {
        return concat(new byte[]{4}, coordinate(key.getW().getAffineX()), coordinate(key.getW().getAffineY()));
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * NFC side, one command APDU of the IsoDep link: SELECT of the FIDO applet, NFCCTAP_MSG (CLA
     * 80, or 90 while chaining) for CTAP2, anything with CLA 00 as U2F. A CTAP2 message to a
     * U2F-only key answers 6D00.
     */
    public synchronized byte[] nfc(byte[] apdu) throws IOException {
        if (apdu[0] == 0x00 && apdu[1] == (byte) 0xA4) {
            return concat((u2fOnly ? "U2F_V2" : "FIDO_2_0").getBytes("US-ASCII"), sw(0x9000));
        }
        if ((apdu[0] == (byte) 0x80 || apdu[0] == (byte) 0x90) && apdu[1] == 0x10) {
            chained.write(apdu, 5, apdu[4] & 0xff);
            if (apdu[0] == (byte) 0x90) {
                return sw(0x9000);
            }
            byte[] reply = cbor(chained.toByteArray());
            chained = new ByteArrayOutputStream();
            return reply == null ? sw(0x6D00) : concat(reply, sw(0x9000));
        }
        return apdu(apdu);
    }

    /**
     * USB side: reads 64-byte CTAPHID reports from the host until the stream ends and writes the
     * answers as reports. INIT on the broadcast channel allocates channel 0x01020304; CBOR goes to cbor (ERROR 01 when the
     * key has no CTAP2), MSG to apdu.
     */
    public void serveHid(InputStream fromHost, Consumer<byte[]> toHost) {
        try {
            byte[] report = new byte[64];
            while (readFully(fromHost, report)) {
                int channel = ByteBuffer.wrap(report).getInt();
                byte cmd = report[4];
                int len = ((report[5] & 0xff) << 8) | (report[6] & 0xff);
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                payload.write(report, 7, Math.min(len, 57));
                while (payload.size() < len && readFully(fromHost, report)) {
                    payload.write(report, 5, Math.min(len - payload.size(), 59));
                }
                byte[] request = payload.toByteArray();
                byte[] reply;
                if (cmd == (byte) 0x86) {
                    // Answered on the channel it came on; the payload gives the new one.
                    reply = concat(request, ByteBuffer.allocate(4).putInt(channel == -1 ? 0x01020304 : channel).array(), new byte[]{2, 1, 0, 0, 4});
                } else if (cmd == (byte) 0x90) {
                    reply = cbor(request);
                    if (reply == null) {
                        cmd = (byte) 0xbf;
                        reply = new byte[]{1};
                    }
                } else {
                    reply = apdu(request);
                }
                writeReports(channel, cmd, reply, toHost);
            }
        } catch (IOException ignored) {
        }
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        for (int off = 0; off < buffer.length; ) {
            int n = in.read(buffer, off, buffer.length - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }

    private static void writeReports(int channel, byte cmd, byte[] reply, Consumer<byte[]> toHost) {
        ByteBuffer first = ByteBuffer.allocate(64).putInt(channel).put(cmd).putShort((short) reply.length);
        int off = Math.min(reply.length, 57);
        first.put(reply, 0, off);
        toHost.accept(first.array());
        for (int seq = 0; off < reply.length; seq++) {
            int n = Math.min(reply.length - off, 59);
            toHost.accept(ByteBuffer.allocate(64).putInt(channel).put((byte) seq).put(reply, off, n).array());
            off += n;
        }
    }

    /**
     * BLE side: one frame written to the control point. Returns the status notifications to send
     * back once a whole MSG request has arrived (none before), cut to frames of at most
     * frameLength bytes; a CTAP2 request to a U2F-only key answers ERROR 01.
     */
    public synchronized byte[][] ble(byte[] frame, int frameLength) {
        if (bleRequest == null) {
            bleLength = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
            bleRequest = new ByteArrayOutputStream();
            bleRequest.write(frame, 3, frame.length - 3);
        } else {
            bleRequest.write(frame, 1, frame.length - 1);
        }
        if (bleRequest.size() < bleLength) {
            return new byte[0][];
        }
        byte[] request = bleRequest.toByteArray();
        bleRequest = null;
        byte[] reply = request[0] == 0x00 ? apdu(request) : cbor(request);
        if (reply == null) {
            return new byte[][]{{(byte) 0xBF, 0, 1, 1}};
        }
        java.util.ArrayList<byte[]> frames = new java.util.ArrayList<>();
        int off = Math.min(reply.length, frameLength - 3);
        frames.add(concat(new byte[]{(byte) 0x83, (byte) (reply.length >> 8), (byte) reply.length}, Arrays.copyOf(reply, off)));
        for (int seq = 0; off < reply.length; seq++) {
            int n = Math.min(reply.length - off, frameLength - 1);
            frames.add(concat(new byte[]{(byte) seq}, Arrays.copyOfRange(reply, off, off + n)));
            off += n;
        }
        return frames.toArray(new byte[0][]);
    }
}
