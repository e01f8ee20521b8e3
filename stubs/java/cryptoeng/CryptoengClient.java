// Stand-in for the vendor crypto-engine service (cryptoeng.CryptoengClient), which holds the
// device's provisioning keys. Here the keys are made in-process: 1 ping, 9014 take the signing
// cert, 9013 sign with the device key, 9011 encrypt the device id (AES-GCM under an ECDH key;
// reply = cipher | 65-byte point | 16-byte iv | 16-byte tag), 9025 write the key: the struct
// iv | tag | keyHash | cipher must carry SHA-256(cipher) as keyHash; then the TA key exists
// (android.vendor.fido.FidoDaemonManager.d()).
package cryptoeng;

import android.vendor.fido.FidoDaemonManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoengClient {
    private static KeyPair deviceKey;
    private static String signCert;

    public static class Reply {
        private final int status;
        private final Map data;

        Reply(int status, Map data) {
            this.status = status;
            this.data = data;
        }

        public int getStatus() {
            return status;
        }

        public Map getData() {
            return data;
        }
    }

    public static synchronized Reply send(int type, Map<Integer, Object> params, Object extras) throws Exception {
        Map<Integer, Object> out = new HashMap<>();
        switch (type) {
            case 1:
                break;
            case 9014:
                signCert = (String) params.get(710);
                break;
            case 9013:
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(deviceKey().getPrivate());
                signer.update(((String) params.get(702)).getBytes(StandardCharsets.UTF_8));
                out.put(703, signer.sign());
                break;
            case 9011:
                KeyPair ephemeral = newEcKey();
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(ephemeral.getPrivate());
                agreement.doPhase(deviceKey().getPublic(), true);
                byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), 16);
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(((String) params.get(700)).getBytes(StandardCharsets.UTF_8));
                int cipherLength = sealed.length - 16;
                ECPublicKey point = (ECPublicKey) ephemeral.getPublic();
                byte[] reply = new byte[cipherLength + 97];
                System.arraycopy(sealed, 0, reply, 0, cipherLength);
                reply[cipherLength] = 4;
                System.arraycopy(unsigned32(point.getW().getAffineX().toByteArray()), 0, reply, cipherLength + 1, 32);
                System.arraycopy(unsigned32(point.getW().getAffineY().toByteArray()), 0, reply, cipherLength + 33, 32);
                System.arraycopy(iv, 0, reply, cipherLength + 65, 16);
                System.arraycopy(sealed, cipherLength, reply, cipherLength + 81, 16);
                out.put(701, reply);
                break;
            case 9025:
                byte[] struct = (byte[]) params.get(708);
                if (signCert == null || struct == null || struct.length <= 64) {
                    return new Reply(-1, Collections.emptyMap());
                }
                byte[] keyHash = Arrays.copyOfRange(struct, 32, 64);
                byte[] keyCipher = Arrays.copyOfRange(struct, 64, struct.length);
                if (!Arrays.equals(keyHash, MessageDigest.getInstance("SHA-256").digest(keyCipher))) {
                    return new Reply(-1, Collections.emptyMap());
                }
                FidoDaemonManager.taKeyWritten = true;
                break;
            default:
                return new Reply(-1, Collections.emptyMap());
        }
        return new Reply(0, out);
    }

    private static KeyPair deviceKey() throws Exception {
        if (deviceKey == null) {
            deviceKey = newEcKey();
        }
        return deviceKey;
    }

    private static KeyPair newEcKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    private static byte[] unsigned32(byte[] value) {
        byte[] out = new byte[32];
        int length = Math.min(value.length, 32);
        System.arraycopy(value, value.length - length, out, 32 - length, length);
        return out;
    }
}
