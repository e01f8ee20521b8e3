/*
 * Stand-in for the vendor OS fingerprint manager. Its authenticateFido binds the FIDO challenge
 * into the secure chip's match token; without that chip the stand-in runs the platform
 * fingerprint match and reports its outcome to the callback.
 */
package android.hardware.fingerprint;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;

public class OplusFingerprintManager {

    private final FingerprintManager fingerprintManager;

    public OplusFingerprintManager(Context context) {
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public void authenticateFido(long fidoChallenge, CancellationSignal cancel, int flags,
            FingerprintManager.AuthenticationCallback callback, Handler handler) {
        fingerprintManager.authenticate(null, cancel, flags, callback, handler);
    }
}
