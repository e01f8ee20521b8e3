/*
 * Static helpers used around FIDO2 operations: they read platform facts such as OS level, user id,
 * fingerprint hardware and system features, and derive caller identities from the first signing
 * certificate of a package. getFacetId and getSha256Fingerprint both hash that certificate with
 * SHA-256, one producing a Base64 facet id and the other a colon-separated hex fingerprint;
 * isSystemSignature builds on the latter. No state is shared, and each method asks the Context's
 * PackageManager or system services afresh.
 */
package fido;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.credentials.CredentialManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.param.client.ClientStatus;
import com.oplus.os.OplusBuild;
import com.oplus.os.OplusLockPatternUtils;

import java.security.MessageDigest;

import keystore.KeyStoreAuth;

import app.util.FidoLogger;

public abstract class FidoUtil {
    /**
     * Picks the token source by OS SDK level: 34 and above reads the GateKeeper auth token, 30 to
     * 33 asks KeyStoreAuth, and lower levels get null; a KeyStoreAuth exception is logged and also
     * yields null, so callers must handle null.
     */
    public static byte[] getAuthToken() {
        if (isOs34OrLater()) {
            return new OplusLockPatternUtils().getGateKeeperAuthToken();
        } else if (isOs30OrLater()) {
            try {
                return KeyStoreAuth.getAuthToken();
            } catch (Exception e) {
                FidoLogger.error("FidoUtil", "get auth token exception= " + e.getMessage());
                return null;
            }
        } else {
            FidoLogger.info("FidoUtil", "get auth token need >= os14");
            return null;
        }
    }

    public static int getCurrentUserId() {
        // Integer division by the per-user UID range gives the Android user id, e.g. uid 1010123 /
        // 100000 = user 10.
        int currentUserId = Process.myUid() / 100000;
        FidoLogger.debug("FidoUtil", "getCurrentUserId:" + currentUserId);
        return currentUserId;
    }

    /**
     * Only signatures[0] is hashed, so a package with several signers is identified by its first
     * one; any failure, including a missing package or no signatures, is rethrown as
     * Fido2Exception with SECURITY_ERR.
     */
    public static String getFacetId(Context context, String pkg) throws Fido2Exception {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                throw new Exception("sigs is null from " + pkg);
            } else {
                MessageDigest mDigest = MessageDigest.getInstance("SHA256");
                mDigest.update(signatures[0].toByteArray());
                // URL-safe Base64 without padding or line breaks keeps the value fit for an
                // android:apk-key-hash facet id.
                String facetId = "android:apk-key-hash:" + Base64.encodeToString(mDigest.digest(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                FidoLogger.info("FidoUtil", "facetID:" + facetId);
                return facetId;
            }
        } catch (Exception e) {
            throw new Fido2Exception(ClientStatus.SECURITY_ERR, "getFacetID error:" + e);
        }
    }

    /**
     * Several packages can share one uid; only the first listed is returned, and null when none is
     * found.
     */
    public static String getPackageNameForUid(Context context, int callerUid) {
        String[] packages = context.getPackageManager().getPackagesForUid(callerUid);
        if (packages == null || packages.length == 0) {
            return null;
        }
        return packages[0];
    }

    public static String getSha256Fingerprint(Context context, String pkg) throws Fido2Exception {
        try {
            FidoLogger.info("FidoUtil", "getSHA256Fingerprint: " + pkg);
            Signature[] signatures = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                throw new Exception("signatures is null from " + pkg);
            } else {
                MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
                mDigest.update(signatures[0].toByteArray());
                byte[] sha256 = mDigest.digest();
                StringBuilder sha256Builder = new StringBuilder();
                // Each byte becomes two upper-case hex digits plus a colon, and the last colon is
                // cut below, so bytes 0xAB,0x01 give "AB:01".
                for (byte b : sha256) {
                    sha256Builder.append(String.format("%02X:", b));
                }
                String result = sha256Builder.substring(0, sha256Builder.length() - 1);
                FidoLogger.info("FidoUtil", "getSHA256Fingerprint:" + result);
                return result;
            }
        } catch (Exception e) {
            throw new Fido2Exception(ClientStatus.SECURITY_ERR, "getSHA256Fingerprint error:" + e);
        }
    }

    public static boolean hasSystemFeature(Context context, String features) {
        if (TextUtils.isEmpty(features)) {
            return false;
        }
        boolean ret = context.getPackageManager().hasSystemFeature(features);
        FidoLogger.info("FidoUtil", "hasSystemFeature " + features + " " + ret);
        return ret;
    }

    public static boolean hasFingerprintHardware(Context context) {
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public static boolean isOs30OrLater() {
        return (OplusBuild.VERSION.SDK_VERSION >= 30);
    }

    public static boolean isOs34OrLater() {
        return (OplusBuild.VERSION.SDK_VERSION >= 34);
    }

    public static boolean hasCodebookPermission(Context context, String caller) {
        // Only the com.coloros.codebook package can pass; any other caller is refused before the
        // permission is looked up.
        if (!"com.coloros.codebook".equals(caller)) {
            return false;
        }
        int permission = context.getPackageManager().checkPermission("com.oppo.permission.safe.SECURITY", caller);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            FidoLogger.debug("FidoUtil", "has com.oppo.permission.safe.SECURITY");
            return true;
        }
        FidoLogger.error("FidoUtil", "no com.oppo.permission.safe.SECURITY");
        return false;
    }

    /**
     * Equal fingerprints with the "android" package mean the caller is signed with the platform
     * key; if either lookup throws, the answer is false.
     */
    public static boolean isSystemSignature(Context context, String caller) {
        try {
            String sha256CallerFingerprint = FidoUtil.getSha256Fingerprint(context, caller);
            String sha256PlatformFingerprint = FidoUtil.getSha256Fingerprint(context, "android");
            return sha256CallerFingerprint.equals(sha256PlatformFingerprint);
        } catch (Fido2Exception e) {
            FidoLogger.info("FidoUtil", "isCallerPkgSystemSignature");
            return false;
        }
    }

    public static boolean isFido2LsSupported(Context context){
       return FidoUtil.hasSystemFeature(context, "ro.oplus.security.fido2.ls.supported");
    }

    public static boolean hasCredentialManager(Context context){
        // The check is strictly greater than UPSIDE_DOWN_CAKE, so only API 35 and later can report
        // a CredentialManager.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
            CredentialManager credentialManager = context.getSystemService(CredentialManager.class);
            return (credentialManager != null);
        }
        return false;
    }
}
