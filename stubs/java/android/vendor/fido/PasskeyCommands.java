// Stand-in for the passkey commands of the secure-chip FIDO TA behind the daemon (target 0x0F:
// 0x51 export, 0x50 import, 0x61 delete one (on any target); delete all, 0x07, is the authenticator's own reset).
// There is no chip here: the commands run on the registrations of the project's own software
// authenticator (AuthenticatorStore, reached through app.fido.daemon.FidoCaProxy -> AkProcessor)
// and on its keys in AndroidKeyStore. Records use the 690-byte layout that PasskeyData reads. The
// credential id fills the 96-byte credential slot, zero-padded; the private key travels in keyHandle
// sealed with AES-GCM under a key that never leaves the key store, and typeAk carries the public key
// (X.509), so that an import puts the key pair back under its alias and a later sign-in can use it.
// The 32-byte userID slot holds the user id the packed one stands for (ByteUtils.decodeUserId),
// not the 64-byte packing; an import packs it again.
package android.vendor.fido;

import app.fido.daemon.FidoCaProxy;
import app.fido2.AbstractFido2Application;
import app.util.ByteUtils;
import app.util.FidoLogger;

import com.garletra.fido2.ak.implement.AuthenticatorStore;
import com.garletra.fido2.ak.implement.OplusCryptoModule;
import com.garletra.fido2.param.authenticator.AuthenticatorDeleteCredentialRequest;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import keystore.CryptoHelper;

class PasskeyCommands {
    private static final String TAG = "PasskeyCommands";
    static final int RECORD = 690;
    /** Command bytes, then 32 bytes the commands here leave unused, then the body. */
    static final int HEADER = 34;
    private static final String WRAP_KEY = "passkey_wrap_key";

    /** The reply (status byte, then for export the records), or null when the command is not one of these. */
    static byte[] execute(byte[] command) {
        // 0x61 (97) deletes on every target: the public binder's delete sends it to the FIDO TA.
        if (command.length < 2 || (command[1] != 0x61
                && (command[0] != 0x0F || (command[1] != 0x50 && command[1] != 0x51)))) {
            return null;
        }
        try {
            AuthenticatorStore store = FidoCaProxy.getInstance(AbstractFido2Application.getAppContext())
                    .client.authenticator.store;
            if (command[1] == 0x51) {
                return export(store, Arrays.copyOfRange(command, Math.min(HEADER, command.length), command.length));
            }
            if (command[1] == 0x50) {
                return importRecords(store, command);
            }
            AuthenticatorDeleteCredentialRequest request = new AuthenticatorDeleteCredentialRequest();
            request.decode(Arrays.copyOfRange(command, 2, command.length));
            List<AuthenticatorStore.RegistrationRecord> removed = new ArrayList<>();
            for (AuthenticatorStore.RegistrationRecord r : store.mDb.regs) {
                if (r.rpId.equals(request.rpId) && (request.credentials == null || contains(request.credentials, r.credentialId))) {
                    removed.add(r);
                    // As the authenticator's reset does, the key goes with the registration.
                    CryptoHelper.deleteKey(new String(r.credentialId, StandardCharsets.UTF_8));
                }
            }
            store.mDb.regs.removeAll(removed);
            store.save();
            return new byte[]{0};
        } catch (Exception e) {
            FidoLogger.error(TAG, "passkey command failed: " + e);
            return new byte[]{0x7F};
        }
    }

    /** All registrations, or only the one whose credential id is given. */
    private static byte[] export(AuthenticatorStore store, byte[] credentialId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (AuthenticatorStore.RegistrationRecord r : store.mDb.regs) {
            if (credentialId.length > 0 && !Arrays.equals(unpad(credentialId), r.credentialId)) {
                continue;
            }
            String alias = new String(r.credentialId, StandardCharsets.UTF_8);
            ECPrivateKey key = (ECPrivateKey) keyStore().getKey(alias, null);
            ByteBuffer record = ByteBuffer.allocate(RECORD).order(ByteOrder.LITTLE_ENDIAN);
            record.putInt((int) (r.timeStamp / 1000));
            put(record, 128, r.rpId.getBytes(StandardCharsets.UTF_8));
            put(record, 128, r.user.name == null ? new byte[0] : r.user.name.getBytes(StandardCharsets.UTF_8));
            put(record, 32, ByteUtils.decodeUserId(r.user.id));
            put(record, 32, new byte[0]);
            put(record, 128, keyStore().getCertificate(alias).getPublicKey().getEncoded());
            put(record, 128, seal(Cipher.ENCRYPT_MODE, null, unsigned(key.getS())));
            record.putShort((short) r.signCount);
            record.put(r.credentialId);
            out.write(record.array());
        }
        return out.toByteArray();
    }

    private static byte[] importRecords(AuthenticatorStore store, byte[] command) throws Exception {
        int count = (command.length - HEADER) / RECORD;
        for (int i = 0; i < count; i++) {
            ByteBuffer record = ByteBuffer.wrap(command, HEADER + i * RECORD, RECORD).order(ByteOrder.LITTLE_ENDIAN);
            AuthenticatorStore.RegistrationRecord r = new AuthenticatorStore.RegistrationRecord();
            r.timeStamp = record.getInt() * 1000L;
            r.rpId = new String(get(record, 128), StandardCharsets.UTF_8);
            r.user = new PublicKeyCredentialUserEntity();
            r.user.name = new String(get(record, 128), StandardCharsets.UTF_8);
            r.user.id = ByteUtils.encodeUserId(get(record, 32));
            get(record, 32);
            ECPublicKey publicKey = (ECPublicKey) KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(get(record, 128)));
            byte[] sealed = get(record, 128);
            r.signCount = record.getShort() & 0xFFFF;
            byte[] credential = new byte[96];
            record.get(credential);
            r.credentialId = unpad(credential);
            ECPrivateKey privateKey = (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(
                    new BigInteger(1, seal(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, 12), Arrays.copyOfRange(sealed, 12, sealed.length))),
                    publicKey.getParams()));
            keyStore().setKeyEntry(new String(r.credentialId, StandardCharsets.UTF_8), privateKey, null,
                    new Certificate[]{new PublicKeyOnly(publicKey)});
            store.updateOrAddRegistration(r);
        }
        return new byte[]{0};
    }

    /** Encrypt gives the 12-byte IV followed by ciphertext and tag; decrypt takes them apart. */
    private static byte[] seal(int mode, byte[] iv, byte[] data) throws Exception {
        SecretKey key = OplusCryptoModule.getOrCreateKey(WRAP_KEY);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (iv == null) {
            cipher.init(mode, key);
            byte[] body = cipher.doFinal(data);
            byte[] ret = Arrays.copyOf(cipher.getIV(), 12 + body.length);
            System.arraycopy(body, 0, ret, 12, body.length);
            return ret;
        }
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    /** 2-byte little-endian length, then the value in a slot of the given width. */
    private static void put(ByteBuffer record, int width, byte[] value) {
        if (value.length > width) {
            throw new IllegalArgumentException("value longer than its " + width + "-byte slot");
        }
        record.putShort((short) value.length);
        int start = record.position();
        record.put(value);
        record.position(start + width);
    }

    private static byte[] get(ByteBuffer record, int width) {
        int len = record.getShort() & 0xFFFF;
        int start = record.position();
        byte[] value = new byte[Math.min(len, width)];
        record.get(value);
        record.position(start + width);
        return value;
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] ret = new byte[32];
        int len = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - len, ret, 32 - len, len);
        return ret;
    }

    /** Credential ids are text (a UUID) and so hold no zero byte: the padding ends at the first one. */
    private static byte[] unpad(byte[] credential) {
        int len = 0;
        while (len < credential.length && credential[len] != 0) {
            len++;
        }
        return Arrays.copyOf(credential, len);
    }

    private static boolean contains(List<byte[]> credentials, byte[] credentialId) {
        for (byte[] c : credentials) {
            if (Arrays.equals(unpad(c), credentialId)) {
                return true;
            }
        }
        return false;
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /** The key store wants a certificate chain beside a private key; an import has only the public key. */
    static final class PublicKeyOnly extends Certificate {
        private final PublicKey key;

        PublicKeyOnly(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "public key " + key; }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
