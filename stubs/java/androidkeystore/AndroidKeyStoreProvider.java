/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider (the device's hardware-backed key store),
 * which the host (Robolectric) lacks. Keys are made by the JDK and kept in memory for the life of
 * the process; each EC key pair gets a self-signed X.509 certificate (ecdsa-with-SHA256) whose
 * subject CN is its alias. Keys come from, and signing, verifying, ECDH and AES-GCM then run in,
 * the host's other installed providers. Installed by the host (test setup, start command) with
 * Security.addProvider(new AndroidKeyStoreProvider()).
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class AndroidKeyStoreProvider extends Provider {

    /**
     * Entries live only in this static map and vanish when the process ends, unlike Android's key
     * store, which keeps keys on the device across restarts.
     */
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Entries are {Key, Certificate[]}; secret keys have no chain. */
    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] e = ENTRIES.get(alias);
            // Gives back the JDK key object itself, whose material can be read out, unlike
            // Android, whose private and secret keys give null from getEncoded.
            return e == null ? null : (Key) e[0];
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Object[] e = ENTRIES.get(alias);
            return e == null ? null : (Certificate[]) e[1];
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * Android gives the entry's creation date here; this stub always gives null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Object[]{key, chain});
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Android stores trusted certificate entries; this stub refuses them, so
         * engineIsCertificateEntry is always false.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Accepts any stream and reads nothing, unlike Android, which throws unless the stream is
         * null.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** EC key pairs (P-256 unless the spec names a curve), stored under the spec's alias. */
    public static class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", other("KeyPairGenerator.EC"));
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                // The spec's key size is not read, so only a named curve changes the curve, while
                // Android also picks the curve from a size such as 384.
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                // The spec's certificate subject, serial and dates, and its purposes and
                // user-authentication rules, are ignored here, though Android applies them.
                ENTRIES.put(spec.getKeystoreAlias(), new Object[]{pair.getPrivate(), new Certificate[]{selfSigned(pair, spec.getKeystoreAlias())}});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** AES keys of the spec's size (256 when unset), stored under the spec's alias. */
    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", other("KeyGenerator.AES"));
                // An unset size (-1) means 256 bits here, while Android's AES generator defaults
                // to 128.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Object[]{key, null});
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first installed provider other than this one that offers the service. */
    static Provider other(String service) {
        for (Provider p : Security.getProviders(service)) {
            if (!(p instanceof AndroidKeyStoreProvider)) {
                return p;
            }
        }
        throw new IllegalStateException("no provider for " + service);
    }

    /** X.509 v3 certificate for the pair's public key, signed by its own private key. */
    static Certificate selfSigned(KeyPair pair, String alias) throws Exception {
        byte[] ecdsaSha256 = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}),
                der(0x0C, alias.getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 86400000L * 3650)).getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[]{2})), der(0x02, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                ecdsaSha256, name, validity, name, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] sig = signer.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(der(0x30, tbs, ecdsaSha256, der(0x03, bits))));
    }

    static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p, 0, p.length);
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
