/*
 * Supplies the authentication strategies used by FidoAuthHelper and the checks that pick among
 * them. Four strategy instances are created once and shared; the getters return one of them, some
 * after probing by reflection for a BiometricPrompt authenticateFido method or after reading a
 * system property. The BiometricCompat family verifies through BiometricPrompt with an
 * authenticator set from getAllowedAuthenticators, and the two fingerprint strategies go through
 * fingerprint manager services. Every authenticateFido variant reports its own failures by calling
 * onAuthenticationFailed on the given callback. shouldSkipCheck separately decides from device
 * traits and a skip list whether a caller skips a check, caching one answer in static fields.
 */
package fido2;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.OplusFingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemProperties;
import android.util.Pair;

import com.garletra.fido2.param.authenticator.AuthenticatorCache;

import java.lang.reflect.Method;
import java.security.Signature;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.fido2.AbstractFido2Application;
import app.fingerprint.FingerprintAuthSkipList;
import app.util.Fido2Utils;
import app.util.FidoLogger;

import fido.FidoUtil;

public abstract class FingerprintCompatFactory {

    /**
     * Shared, stateless instances; FidoAuthHelper distinguishes them by instanceof, so callers
     * should obtain strategies through these fields or getters rather than by identity checks.
     */
    public static final CompatStrategy biometricCompat = new BiometricCompat();
    public static final CompatStrategy biometricStrongCompat = new BiometricStrongCompat();
    public static final CompatStrategy oplusFingerprintCompat = new OplusFingerprintCompat();
    public static final CompatStrategy androidFingerprintCompat = new AndroidFingerprintCompat();

    /**
     * Null until first computed; once set, it is returned for later calls that pass the same
     * callerName.
     */
    public static Boolean skipCheckCache;

    /**
     * Caller whose answer skipCheckCache holds; only one caller is remembered, so alternating
     * callers reload the skip list on every switch.
     */
    private static String skipCheckCacheCaller;

    /**
     * Picks the plain biometric strategy when the reflective probe finds authenticateFido,
     * otherwise the fingerprint strategy. The probe runs on every call because its result is not
     * cached.
     */
    public static CompatStrategy getDefaultCompat() {
        if (hasBiometricAuthenticateFido()) {
            return biometricCompat;
        } else {
            return oplusFingerprintCompat;
        }
    }


    /**
     * Returns the fingerprint strategy unconditionally, with no probe.
     */
    public static CompatStrategy getFingerprintCompat() {
        return oplusFingerprintCompat;
    }

    public static CompatStrategy getOplusCompat() {
        // Chooses the fingerprint strategy, without probing, only when the ro.boot.prjname
        // property equals this literal. A missing property reads as the empty default and falls
        // through to the probe, which selects the strong biometric strategy when authenticateFido
        // exists.
        if(SystemProperties.get("ro.boot.prjname","").equals("22001")) {
            return oplusFingerprintCompat;
        }
        if (hasBiometricAuthenticateFido()) {
            return biometricStrongCompat;
        } else {
            return oplusFingerprintCompat;
        }
    }

    public static CompatStrategy getAndroidCompat() {
        return androidFingerprintCompat;
    }

    /**
     * check android sdk authenticateFido method
     *
     * @return true while 'android.hardware.biometrics.BiometricPrompt.authenticateFido(long, CancellationSignal, Executor, AuthenticationCallback)' exists otherwise false
     */
    public static boolean hasBiometricAuthenticateFido() {
        try {
            // The lookup matches the exact parameter list that BiometricCompat.authenticateFido
            // later invokes, so a method with a different signature counts as absent.
            Method method = BiometricPrompt.class.getMethod("authenticateFido",
                    long.class, CancellationSignal.class,
                    Executor.class, BiometricPrompt.AuthenticationCallback.class);
            FidoLogger.debug("FidoFpManager", "hasBiometricAuthenticateFidoMethod:" + method);
            return true;
        } catch (NoSuchMethodException ex) {
            FidoLogger.error("FidoFpManager", "hasBiometricAuthenticateFidoMethod: false");
            return false;
        }
    }

    /**
     * Returns true without touching the cache when the fingerprint is not optical or the SDK is at
     * least UPSIDE_DOWN_CAKE. Otherwise the answer is the skip list's membership test for
     * callerName, reused while the same caller asks again.
     */
    public static boolean shouldSkipCheck(Context context, String callerName) {
        if (!Fido2Utils.isOpticalFingerprint()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }

        // Objects.equals makes a null callerName match a cached null caller instead of throwing.
        if (skipCheckCache == null || !java.util.Objects.equals(callerName, skipCheckCacheCaller)) {
            // Loaded again whenever the caller differs from the one the cache was computed for.
            FingerprintAuthSkipList skipList = new FingerprintAuthSkipList(context.getApplicationContext(), null);
            skipList.load();
            skipCheckCache = skipList.isInSkipAuthPromptList(callerName);
            skipCheckCacheCaller = callerName;
        }
        FidoLogger.debug("FidoFpManager", callerName + " in skip: " + skipCheckCache);
        return skipCheckCache;
    }

    /**
     * The only operations shared by all four strategies; authentication has per-type signatures,
     * which is why callers cast after an instanceof check.
     */
    public interface CompatStrategy {
        /**
         * check fingerprint enrollment state
         *
         * @return true if has at least one fp enrollment
         */
        boolean hasEnrolledFingerprints(Context context);

        /**
         * check fingerprint hardware state
         *
         * @return true if fp hardware is detected
         */
        boolean isHardwareDetected(Context context);
    }

    /**
     * Queries and authentication all call getAllowedAuthenticators virtually, so a subclass
     * changes every path by overriding that one method.
     */
    public static class BiometricCompat implements CompatStrategy {
        @Override
        public boolean hasEnrolledFingerprints(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            final BiometricManager biometricManager = context.getSystemService(BiometricManager.class);
            if (biometricManager != null) {
                final int canAuthenticateResult = biometricManager.canAuthenticate(getAllowedAuthenticators());
                FidoLogger.debug(getLogTag(), "getSecureLevel: " + getAllowedAuthenticators());
                FidoLogger.debug(getLogTag(), "hasEnrolledFingerprints: " + canAuthenticateResult);
                // Only BIOMETRIC_ERROR_NONE_ENROLLED counts as not enrolled; any other result,
                // including BIOMETRIC_ERROR_NO_HARDWARE, reports true.
                return canAuthenticateResult != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
            } else {
                return false;
            }
        }

        @Override
        public boolean isHardwareDetected(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            final BiometricManager biometricManager = context.getSystemService(BiometricManager.class);
            if (biometricManager != null) {
                final int canAuthenticateResult = biometricManager.canAuthenticate(getAllowedAuthenticators());
                FidoLogger.debug(getLogTag(), "getSecureLevel: " + getAllowedAuthenticators());
                FidoLogger.debug(getLogTag(), "isHardwareDetected: " + canAuthenticateResult);
                // Likewise, every result except BIOMETRIC_ERROR_NO_HARDWARE reports detected
                // hardware.
                return canAuthenticateResult != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
            } else {
                return false;
            }
        }

        public boolean authenticateFido(long fidoChallenge, BiometricPrompt.Builder builder,
                                         CancellationSignal cancel,
                                         BiometricPrompt.AuthenticationCallback callback) {
            // The builder is modified in place before build, so the prompt carries this strategy's
            // authenticator set whatever the caller set earlier.
            FidoLogger.debug(getLogTag(), "authenticate fc:" + fidoChallenge);

            builder.setAllowedAuthenticators(getAllowedAuthenticators());
            final BiometricPrompt bp = builder.build();

            try {
                Method method = BiometricPrompt.class.getMethod("authenticateFido",
                        long.class, CancellationSignal.class,
                        Executor.class, BiometricPrompt.AuthenticationCallback.class);
                // The method is resolved again on each call. Exceptions thrown inside it arrive
                // wrapped in InvocationTargetException and are caught below with the rest. Each
                // call creates its own single-thread executor for the callback.
                method.invoke(bp,
                        fidoChallenge,
                        cancel,
                        Executors.newSingleThreadExecutor(),
                        callback);
                return true;
            } catch (Exception e) {
                // Failure, whether a missing method or an error thrown by the prompt, is reported
                // through the callback as well as by the false return.
                callback.onAuthenticationFailed();
                return false;
            }
        }

        /**
         * There are three outcomes. Without OS 30+ and FIDO2 LS support the set is BIOMETRIC_WEAK.
         * With both but no fingerprint hardware it is DEVICE_CREDENTIAL. With both and hardware it
         * is BIOMETRIC_WEAK | DEVICE_CREDENTIAL.
         */
        public int getAllowedAuthenticators() {
            if (FidoUtil.isOs30OrLater() && FidoUtil.isFido2LsSupported(AbstractFido2Application.getAppContext())) {
                // without fingerprint hardware only the device credential is offered
                if (!Fido2Utils.isFingerprintHardwareDetected(AbstractFido2Application.getAppContext())) {
                    return BiometricManager.Authenticators.DEVICE_CREDENTIAL;
                }
                return BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
            }
            return BiometricManager.Authenticators.BIOMETRIC_WEAK;
        }

        public String getLogTag() {
            return "BiometricCompatManufacture";
        }
    }

    /**
     * Narrows the set to BIOMETRIC_STRONG, which canAuthenticate, the prompt builder and the log
     * tag all pick up.
     */
    public static class BiometricStrongCompat extends BiometricCompat {
        @Override
        public int getAllowedAuthenticators() {
            return BiometricManager.Authenticators.BIOMETRIC_STRONG;
        }

        @Override
        public String getLogTag() {
            return "BiometricStrongCompatManufacture";
        }
    }

    /**
     * Queries use the standard FingerprintManager; enrollment counts only when hardware is
     * detected too.
     */
    public static class OplusFingerprintCompat implements CompatStrategy {

        @Override
        public boolean hasEnrolledFingerprints(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }

        @Override
        public boolean isHardwareDetected(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }

        public boolean authenticateFido(long fidoChallenge, Context context,
                                         CancellationSignal cancel,
                                         FingerprintManager.AuthenticationCallback callback) {
            FidoLogger.debug("FingerprintCompatManufacture", "authenticate fc:" + fidoChallenge);
            try {
                // A new OplusFingerprintManager is created per request and passed flags 0 and a
                // null handler; any exception becomes onAuthenticationFailed and false.
                OplusFingerprintManager fingerprintManager = new OplusFingerprintManager(context);
                fingerprintManager.authenticateFido(fidoChallenge,
                        cancel, 0, callback, null);
                return true;
            } catch (Exception e) {
                callback.onAuthenticationFailed();
                return false;
            }
        }
    }

    /**
     * Authenticates with standard FingerprintManager, binding the attempt to a Signature that must
     * already be cached under the challenge.
     */
    public static class AndroidFingerprintCompat implements CompatStrategy {

        @Override
        public boolean hasEnrolledFingerprints(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }

        @Override
        public boolean isHardwareDetected(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }

        public boolean authenticateFido(long fidoChallenge, Context context,
                                         CancellationSignal cancel,
                                         FingerprintManager.AuthenticationCallback callback) {
            FidoLogger.debug("FingerprintCompatAndroid", "authenticate fc:" + fidoChallenge);
            try {
                // The cache key is the decimal text of the challenge long: a challenge of 258 is
                // looked up as "258". The entry must be a Pair whose second element is a
                // Signature.
                Object cache = AuthenticatorCache.getInstance().getObject(String.valueOf(fidoChallenge));
                if (cache != null && cache instanceof Pair) {
                    Pair cryptoObjectPair = (Pair) cache;
                    // A second element that is not a Signature throws ClassCastException here,
                    // which the outer catch turns into onAuthenticationFailed.
                    final FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject((Signature) cryptoObjectPair.second);
                    final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                    if (fingerprintManager != null) {
                        fingerprintManager.authenticate(cryptoObject, cancel, 0, callback, null);
                    } else {
                        FidoLogger.error("FingerprintCompatAndroid", "get FingerprintManager failed");
                        callback.onAuthenticationFailed();
                        return false;
                    }
                    // True means only that authentication was started; the result arrives later on
                    // the callback.
                    return true;
                } else {
                    FidoLogger.error("FingerprintCompatAndroid", "can not find cryptoObject fc:" + fidoChallenge);
                    callback.onAuthenticationFailed();
                    return false;
                }
            } catch (Exception e) {
                callback.onAuthenticationFailed();
                return false;
            }
        }
    }
}
