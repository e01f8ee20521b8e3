package crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONArray;

import app.util.FidoLogger;

/**
 * Credential keys of the in-app authenticator: EC P-256 key pairs in AndroidKeyStore, one per
 * alias, used with SHA256withECDSA.
 */
public final class CryptoHelper {
    private static final String TAG = "CryptoHelper";

    private CryptoHelper() {
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * The challenge becomes the attestation challenge of the key's certificate. With needAuth the
     * key can only be used after the user has authenticated. Returns false on any failure.
     */
    public static boolean createKeyPair(String alias, byte[] challenge, Context context, boolean needAuth) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(needAuth);
            if (challenge != null) {
                builder.setAttestationChallenge(challenge);
            }
            generator.initialize(builder.build());
            generator.generateKeyPair();
            return true;
        } catch (Exception e) {
            FidoLogger.error(TAG, "createKeyPair failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * A Signature initialised for signing with the key under alias. A missing key or keystore
     * failure is reported as InvalidKeyException.
     */
    public static Signature getSignature(String alias) throws InvalidKeyException {
        try {
            PrivateKey key = (PrivateKey) keyStore().getKey(alias, null);
            if (key == null) {
                throw new InvalidKeyException("no key " + alias);
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            return signature;
        } catch (InvalidKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    /**
     * Returns the DER signature, or null when signing fails.
     */
    public static byte[] sign(Signature signature, byte[] data) {
        try {
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            FidoLogger.error(TAG, "sign failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The public key as 68 bytes: 0x01 0x20 x(32) 0x02 0x20 y(32), coordinates unsigned big endian.
     */
    public static byte[] exportPublicKey(String alias) throws Exception {
        ECPublicKey key = (ECPublicKey) keyStore().getCertificate(alias).getPublicKey();
        byte[] out = new byte[68];
        out[0] = 0x01;
        out[1] = 0x20;
        out[34] = 0x02;
        out[35] = 0x20;
        putUnsigned(key.getW().getAffineX().toByteArray(), out, 2);
        putUnsigned(key.getW().getAffineY().toByteArray(), out, 36);
        return out;
    }

    private static void putUnsigned(byte[] value, byte[] out, int offset) {
        int len = Math.min(value.length, 32);
        System.arraycopy(value, value.length - len, out, offset + 32 - len, len);
    }

    /**
     * The key's certificate chain as a JSON array of Base64 DER certificates, leaf first; "a" when
     * there is none.
     */
    public static String getAttestation(String alias) {
        try {
            Certificate[] chain = keyStore().getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                return "a";
            }
            JSONArray array = new JSONArray();
            for (Certificate cert : chain) {
                array.put(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
            }
            return array.toString();
        } catch (Exception e) {
            FidoLogger.error(TAG, "getAttestation failed: " + e.getMessage());
            return "a";
        }
    }
}
