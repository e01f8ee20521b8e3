/*
 * Performs user verification for the fingerprint authenticator by showing
 * FingerprintDialogFragment and blocking the calling thread until the dialog reports an outcome.
 * supported requires API 23 or later and a successful BiometricManager check. verify returns a
 * KeystoreMatcherResult whose result is 0 on success, with the finger id in bioId, and 3 in every
 * other case.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.FragmentActivity;

import com.garletra.fido2.ak.sdk.IKeystoreMatcher;
import com.garletra.fido2.ak.sdk.KeystoreMatcherResult;
import app.util.FidoLogger;

import java.security.Signature;
import java.util.concurrent.Semaphore;

public class FingerprintMatcher implements IKeystoreMatcher {
    private final static String TAG = "FingerprintMatcher";

    @Override
    public short method() {
        return 2;
    }

    @Override
    public boolean supported(final Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager manager = BiometricManager.from(ctx);
            if (manager != null) {
                return manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
        }
        return false;
    }

    @Override
    public KeystoreMatcherResult verify(final Context ctx, final Signature signature, final String tips) {
        final KeystoreMatcherResult result = new KeystoreMatcherResult();
        // 3 is preset, so the unsupported path and an interrupted wait both return 3 unless a
        // callback has already changed it.
        result.result = 3;
        if (ctx == null || !(ctx instanceof FragmentActivity)) {
            FidoLogger.debug(TAG, "verify failed , because ctx is not FragmentActivity!");
            throw new IllegalArgumentException("Context must FragmentActivity!");
        }
        // verify blocks on a semaphore while the dialog's callbacks run on the main thread.
        // Waiting on the main thread would therefore stall the very thread that must release it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            FidoLogger.debug(TAG, "verify failed , because is running Main looper!");
            throw new IllegalThreadStateException("Must run in work thread!");
        }
        final FragmentActivity activity = (FragmentActivity)ctx;
        if (!supported(ctx)) {
            FidoLogger.debug(TAG, "verify failed , because is running Main looper!");
            return result;
        }
        // Starts with no permits, so acquire waits until an error or success callback releases
        // one. Failed attempts do not release, so the wait continues while the user retries.
        final Semaphore semaphore = new Semaphore(0);
        FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment(new FingerprintDialogFragment.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                FidoLogger.debug(TAG, "onAuthenticationError errorCode:" + errorCode + " errString:" + errString);
                result.result = 3;
                semaphore.release();
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintDialogFragment.AuthenticationResult srcResult) {
                super.onAuthenticationSucceeded(srcResult);
                FidoLogger.debug(TAG, "onAuthenticationSucceeded");
                result.result = 0;
                result.bioId = srcResult.getFingerId();
                semaphore.release();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                FidoLogger.debug(TAG, "onAuthenticationFailed");
            }
        });
        // The signature must be set before show, because the dialog reads it when its view is
        // created.
        fingerprintDialogFragment.setCryptoObject(signature);
        fingerprintDialogFragment.show(activity.getSupportFragmentManager(), "finger");
        // If the wait is interrupted, result is returned as it stands: 3 unless a callback already
        // ran.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }
}
