/*
 * Matcher on the default strategy: the plain biometric one when BiometricPrompt has
 * authenticateFido, otherwise the fingerprint one. Unlike the other matchers, its readiness checks
 * also accept FIDO2 LS support, so a device can qualify with no fingerprint at all. The chosen
 * strategy still decides isEnabled and which activity opens.
 */
package fido2;

import android.content.Context;

import com.garletra.fido2.ui.activity.BioActivity;
import com.garletra.fido2.ui.activity.FPTActivity;

import app.fido2.AbstractFido2Application;
import app.matcher.AbstractMatcher;
import app.util.Fido2Utils;
import app.util.FidoLogger;

import fido.FidoUtil;

public class PskMatcher extends AbstractMatcher {

    public final FidoAuthHelper helper;

    public PskMatcher(Context context) {
        super(context);
        this.helper = createHelper();
    }

    @Override
    public boolean isEnabled() {
        return helper.isFingerprintBased();
    }

    public FidoAuthHelper createHelper() {
        FidoLogger.info("PSKMatcher", "initHelper");
        return new FidoAuthHelper(FingerprintCompatFactory.getDefaultCompat());
    }

    @Override
    public Class getMatcherClass() {
        return this.helper.isFingerprintBased() ? FPTActivity.class : BioActivity.class;
    }

    @Override
    public boolean hasEnrolled() {
        boolean enrolled = this.helper.hasEnrolledFingerprints();
        boolean credentialAvailable = Fido2Utils.isDeviceSecure(AbstractFido2Application.getAppContext())
                && FidoUtil.isFido2LsSupported(AbstractFido2Application.getAppContext());
        // Either a biometric enrollment or a secure device with FIDO2 LS support is enough,
        // matching the DEVICE_CREDENTIAL option in the biometric strategy's allowed set.
        return enrolled || credentialAvailable;
    }

    @Override
    public boolean isSensorAvailable() {
        // When FIDO2 LS is supported, the hardware query is skipped by short-circuiting and the
        // sensor counts as available.
        return FidoUtil.isFido2LsSupported(AbstractFido2Application.getAppContext()) || helper.isHardwareDetected();
    }
}
