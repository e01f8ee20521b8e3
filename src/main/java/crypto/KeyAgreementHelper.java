/*
 * Returns the public half of one P-256 key agreement key kept in AndroidKeyStore. The key pair is
 * generated on the first call, when the alias is absent, and reused after that. Each affine
 * coordinate is padded or trimmed to 32 bytes, and the pair is wrapped as a COSE EC key with
 * algorithm ECDH.
 */
package crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.garletra.fido2.ak.sdk.exception.AuthenticatorException;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.CredentialPublicKey;
import com.garletra.fido2.param.model.EccKey;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

/**
 * The authenticator's key agreement key for the PIN protocol: an EC P-256 key in AndroidKeyStore,
 * created on first use and kept under one alias.
 */
public class KeyAgreementHelper {
    private static final String ALIAS = "authenticator_key_agreement";

    public final Context context;

    public KeyAgreementHelper(Context context) {
        this.context = context;
    }

    /**
     * The public half as a COSE key with algorithm ECDH. Keystore failures give error 127.
     */
    public CredentialPublicKey getKeyAgreement() throws AuthenticatorException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Generating only when the alias is missing keeps the same key across calls and across
            // instances. If the entry is deleted, the next call creates a new key with a different
            // public half.
            if (!keyStore.containsAlias(ALIAS)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_AGREE_KEY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).build());
                generator.generateKeyPair();
            }
            ECPublicKey key = (ECPublicKey) keyStore.getCertificate(ALIAS).getPublicKey();
            return new EccKey(Algorithm.ECDH, coordinate(key.getW().getAffineX().toByteArray()),
                    coordinate(key.getW().getAffineY().toByteArray()));
        } catch (Exception e) {
            throw new AuthenticatorException((byte) 127, e.getMessage());
        }
    }

    private static byte[] coordinate(byte[] value) {
        byte[] out = new byte[32];
        int len = Math.min(value.length, 32);
        // BigInteger.toByteArray is minimal two's complement, so it can be 33 bytes with a leading
        // sign byte, which this copy drops. It can also be shorter than 32 bytes: a 31-byte value
        // lands at offsets 1..31, and out[0] stays 0.
        System.arraycopy(value, value.length - len, out, 32 - len, len);
        return out;
    }
}
