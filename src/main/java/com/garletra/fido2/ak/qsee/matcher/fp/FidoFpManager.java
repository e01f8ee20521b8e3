/*
 * Static entry points for fingerprint checks that forward to a single FidoFpCompat implementation.
 * It queries the platform FingerprintManager system service for hardware, enrollment and enrolled
 * biometric IDs, and passes authentication to a device-specific manager's authenticateFido. Each
 * public method returns a fixed fallback when the implementation is null.
 */
package com.garletra.fido2.ak.qsee.matcher.fp;

import android.content.Context;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.OplusFingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;

import app.util.FidoLogger;

import java.util.List;

public class FidoFpManager {
    private FingerprintManager fpManager;
    private Context ctx;
    /**
     * Created once at class load and shared by all static calls.
     */
    private static final FidoFpCompat IMPL = new FingerprintCompatManufacture();

    /**
     * Return values of findHasEnrolledFingerprints; UNCHECKED is returned only when IMPL is null.
     */
    public static final int STATUS_FINGERS_YES = 1;
    public static final int STATUS_FINGERS_NO = 2;
    public static final int STATUS_FINGERS_UNCHECKED = 3;

    public static int findHasEnrolledFingerprints(Context ctx) {
        if(IMPL!=null){
            return IMPL.findHasEnrolledFingerprints(ctx)?STATUS_FINGERS_YES:STATUS_FINGERS_NO;
        }else{
            return STATUS_FINGERS_UNCHECKED;
        }
    }

    public static boolean isHardwareDetected(Context ctx) {
        if(IMPL!=null){
            return IMPL.isHardwareDetected(ctx);
        }else{
            return false;
        }
    }


    /**
     * fc, flags, the cancellation signal and the handler pass through unchanged; when IMPL is null
     * nothing is started and the callback is never invoked.
     */
    public static void authenticate(Context ctx, long fc, CancellationSignal cancel, int flags,
                                       FingerprintManager.AuthenticationCallback callback, Handler handler) {
        if(IMPL!=null){
            IMPL.authenticate(ctx, fc, cancel, flags, callback, handler);
        }
    }


    interface FidoFpCompat {
        boolean findHasEnrolledFingerprints(Context ctx);
        boolean isHardwareDetected(Context ctx);
        int[] getFingerIDList(Context ctx);
        void authenticate(Context ctx, long fc, CancellationSignal cancel, int flags,
                                 FingerprintManager.AuthenticationCallback callback, Handler handler) ;
    }

    /**
     * Returns an empty array rather than null when IMPL is null, so callers can iterate without a
     * check.
     */
    public static int[] getFingerIDList(Context ctx) {
        if(IMPL!=null){
            return IMPL.getFingerIDList(ctx);
        }else{
            return new int[0];
        }
    }



    static class FingerprintCompatManufacture implements FidoFpCompat {

        private static final String TAG = "FingerprintCompatManufacture";


        @Override
        public boolean findHasEnrolledFingerprints(Context ctx) {
            // Each method of this implementation rejects a null context with
            // IllegalArgumentException before reaching the system service.
            if (ctx == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            FingerprintManager fingerprintManager = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager.hasEnrolledFingerprints();
        }

        @Override
        public boolean isHardwareDetected(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager.isHardwareDetected();
        }

        @Override
        public int[] getFingerIDList(Context context) {
            if(context==null){
                throw new IllegalArgumentException("Must supply an Context");
            }
            FingerprintManager fptMngr = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            List<Fingerprint> fingerprints = fptMngr.getEnrolledFingerprints();
            // One slot per enrolled fingerprint, filled in the order the service lists them; with
            // no enrollments the array is empty.
            int[] ids = new int[fingerprints.size()];
            FidoLogger.debug(TAG, "number of fingerprint enrolled: " + fingerprints.size());
            for (int i = 0; i < fingerprints.size(); i++) {
                Fingerprint fp = fingerprints.get(i);
                ids[i] = fp.getBiometricId();
            }
            return ids;
        }

        @Override
        public void authenticate(Context ctx, long fc, CancellationSignal cancel, int flags,
                FingerprintManager.AuthenticationCallback callback, Handler handler) {
            FidoLogger.debug(TAG, "authenticate fc:"+fc);
            // A new manager is built on every call; results reach the supplied callback through
            // the supplied handler.
            OplusFingerprintManager mOplusFingerprintManager = new OplusFingerprintManager(ctx);
            mOplusFingerprintManager.authenticateFido(fc, cancel, flags, callback, handler);
        }

    }

}
