/*
 * Matcher whose helper uses FingerprintCompatFactory.getOplusCompat, so it holds either the
 * fingerprint strategy or, when the BiometricPrompt probe succeeds and the project-name check does
 * not match, the strong biometric strategy. Enrollment and sensor queries go straight to the
 * helper. isEnabled and the activity class both follow whether the chosen strategy is
 * fingerprint-based.
 */
package fido2;

import android.content.Context;

import com.garletra.fido2.ui.activity.BioActivity;
import com.garletra.fido2.ui.activity.FPTActivity;

import app.matcher.AbstractMatcher;
import app.util.FidoLogger;

public class FptFallbackMatcher extends AbstractMatcher {

    public final FidoAuthHelper helper;

    public FptFallbackMatcher(Context context) {
        super(context);
        helper = createHelper();
    }

    @Override
    public boolean isEnabled() {
        return helper.isFingerprintBased();
    }

    public FidoAuthHelper createHelper() {
        FidoLogger.info("FPTMatcher", "initHelper");
        return new FidoAuthHelper(FingerprintCompatFactory.getOplusCompat());
    }

    @Override
    public Class getMatcherClass() {
        // FPTActivity serves the fingerprint strategy and BioActivity the biometric one.
        return helper.isFingerprintBased() ? FPTActivity.class : BioActivity.class;
    }

    @Override
    public boolean hasEnrolled() {
        return helper.hasEnrolledFingerprints();
    }

    @Override
    public boolean isSensorAvailable() {
        return helper.isHardwareDetected();
    }
}
