package keystore;

import java.security.KeyStore;

import app.util.FidoLogger;

/**
 * Removal of AndroidKeyStore entries.
 */
public final class CryptoHelper {

    private CryptoHelper() {
    }

    /**
     * Deletes the entry under alias; a missing entry or keystore failure is only logged.
     */
    public static void deleteKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        } catch (Exception e) {
            FidoLogger.error("CryptoHelper", "deleteKey failed: " + e.getMessage());
        }
    }
}
