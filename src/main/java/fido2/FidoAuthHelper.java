/*
 * Wraps one CompatStrategy chosen at construction and starts FIDO user verification through it.
 * Enrollment and hardware queries go straight to the strategy, using the application context read
 * once in the constructor. Authentication is dispatched by the strategy's concrete type: the
 * BiometricCompat family through startBiometricAuthenticate, and the two fingerprint strategies
 * through startFingerprintAuthenticate. Each start replaces cancelSignal with a fresh
 * CancellationSignal, so cancelAuthenticate reaches only the request started most recently.
 * Challenge bytes are reduced to a long before any strategy sees them.
 */
package fido2;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import app.fido2.AbstractFido2Application;
import app.util.FidoLogger;

import fido2.FingerprintCompatFactory.AndroidFingerprintCompat;
import fido2.FingerprintCompatFactory.BiometricCompat;
import fido2.FingerprintCompatFactory.CompatStrategy;
import fido2.FingerprintCompatFactory.OplusFingerprintCompat;

public class FidoAuthHelper {

    private final static String TAG = "FPTHelper";

    public final Context context;

    public final CompatStrategy authenticator;

    /**
     * Replaced by each successful type match in a start method; it stays null until the first
     * start, so a cancel before then does nothing.
     */
    public CancellationSignal cancelSignal;


    public FidoAuthHelper(CompatStrategy authenticator) {
        this.context = AbstractFido2Application.getAppContext();
        this.authenticator = authenticator;
    }


    public void cancelAuthenticate() {
        FidoLogger.debug(TAG, "cancelAuthenticate");
        if (null != cancelSignal) {
            cancelSignal.cancel();
        }
    }


    // Packs the first 8 bytes of the challenge big-endian into a long.
    public final long challengeToLong(byte[] challenge) {
        // A null challenge gives 0. Otherwise the array needs at least 8 bytes, since indexes 0 to
        // 7 are read; bytes beyond the eighth are ignored.
        if (null == challenge) {
            return 0L;
        }

        long resultLong = 0L;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xFF stops sign extension of negative bytes. For example,
            // {0x01,0x02,0,0,0,0,0,(byte)0xFF} gives 0x01020000000000FF, not a value with the top
            // bits forced to ones by the 0xFF byte.
            resultLong = (resultLong << 8) | (0xFF & (long) challenge[i]);
        }
        FidoLogger.debug(TAG, "challenge2long resultLong:" + resultLong);
        return resultLong;
    }

    public boolean hasEnrolledFingerprints() {
        FidoLogger.debug(TAG, "hasEnrolledFingerprints");
        return this.authenticator.hasEnrolledFingerprints(this.context);
    }

    public boolean isHardwareDetected() {
        FidoLogger.debug(TAG, "isHardwareDetected");
        return this.authenticator.isHardwareDetected(this.context);
    }

    /**
     * True only for the BiometricCompat family when its allowed set includes DEVICE_CREDENTIAL. It
     * is therefore false for BiometricStrongCompat, whose set is BIOMETRIC_STRONG alone, and for
     * the fingerprint strategies.
     */
    public boolean isStrongBiometric() {
        return authenticator instanceof BiometricCompat
                && (((BiometricCompat) authenticator).getAllowedAuthenticators()
                & BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                == BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    public boolean startBiometricAuthenticate(byte[] challenge, BiometricPrompt.Builder builder,
                                              BiometricPrompt.AuthenticationCallback authenticationCallback) {
        FidoLogger.debug(TAG, "startAuthenticate BiometricPrompt");
        if (this.authenticator instanceof BiometricCompat) {
            // The signal is created before the call, so a failed reflective call still leaves a
            // cancellable, unused signal in place; the result is the strategy's own success flag.
            this.cancelSignal = new CancellationSignal();
            return ((BiometricCompat) this.authenticator).authenticateFido(challengeToLong(challenge),
                    builder, this.cancelSignal, authenticationCallback);
        }
        return false;
    }

    public boolean startFingerprintAuthenticate(byte[] challenge, FingerprintManager.AuthenticationCallback authenticationCallback) {
        FidoLogger.debug(TAG, "startAuthenticate FingerprintManager");
        if (this.authenticator instanceof OplusFingerprintCompat) {
            this.cancelSignal = new CancellationSignal();
            ((OplusFingerprintCompat) this.authenticator).authenticateFido(challengeToLong(challenge),
                    this.context, this.cancelSignal, authenticationCallback);
            // The compat's own return value is not consulted here, so this reports true even when
            // the compat failed; such a failure reaches the caller only through
            // onAuthenticationFailed on the callback.
            return true;

        } else if (this.authenticator instanceof AndroidFingerprintCompat) {
            this.cancelSignal = new CancellationSignal();
            ((AndroidFingerprintCompat) this.authenticator).authenticateFido(challengeToLong(challenge),
                    this.context, this.cancelSignal,
                    authenticationCallback);
            return true;
        }
        return false;
    }

    /**
     * Decides which start method applies and which activity the matchers open.
     */
    public boolean isFingerprintBased() {
        return authenticator instanceof OplusFingerprintCompat
                || authenticator instanceof AndroidFingerprintCompat;
    }
}
