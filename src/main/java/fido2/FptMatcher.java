/*
 * Matcher bound to the strategy from getFingerprintCompat. Because that strategy is
 * fingerprint-based, isEnabled is true for every instance and FPTActivity is always opened.
 * Enrollment and sensor queries are forwarded to the helper, where enrollment counts only with
 * hardware present.
 */
package fido2;

import android.content.Context;

import com.garletra.fido2.ui.activity.FPTActivity;

import app.matcher.AbstractMatcher;
import app.util.FidoLogger;

public class FptMatcher extends AbstractMatcher {

    public final FidoAuthHelper helper;

    public FptMatcher(Context context) {
        super(context);
        // The helper is assigned after super(context) returns, so it is still null while the
        // superclass constructor runs.
        helper = createHelper();
    }

    @Override
    public boolean isEnabled() {
        return helper.isFingerprintBased();
    }

    public FidoAuthHelper createHelper() {
        FidoLogger.info("FPTMatcher", "initHelper");
        return new FidoAuthHelper(FingerprintCompatFactory.getFingerprintCompat());
    }

    @Override
    public Class getMatcherClass() {
        return FPTActivity.class;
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
