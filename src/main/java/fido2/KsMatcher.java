/*
 * Matcher bound to AndroidFingerprintCompat, so isEnabled is always true and FPTActivity is always
 * opened. Its authentication needs a Signature cached under the challenge; enrollment and sensor
 * queries are forwarded to the helper unchanged.
 */
package fido2;

import android.content.Context;

import com.garletra.fido2.ui.activity.FPTActivity;

import app.matcher.AbstractMatcher;
import app.util.FidoLogger;

public class KsMatcher extends AbstractMatcher {

    public final FidoAuthHelper helper;

    public KsMatcher(Context context) {
        super(context);
        helper = createHelper();
    }

    @Override
    public boolean isEnabled() {
        return helper.isFingerprintBased();
    }

    public FidoAuthHelper createHelper() {
        FidoLogger.info("KSMatcher", "initHelper");
        return new FidoAuthHelper(FingerprintCompatFactory.getAndroidCompat());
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
