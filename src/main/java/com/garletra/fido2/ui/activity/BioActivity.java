/*
 * Runs a platform BiometricPrompt over a challenge and sends exactly one BiometricResult back to
 * the caller through an InternalMessenger. onCreate reads the messenger, matcher type, texts,
 * challenge and fast-pay flag from the intent extras, picks a FidoAuthHelper backend and starts
 * the prompt. Prompt events, the cancel button, back press and pause all go through static helpers
 * that find the current instance through the static activityRef and call triggerCallback.
 * triggerCallback sends only the first outcome, cancels the matcher and finishes the activity.
 * activityRef is replaced on each onCreate and cleared on onDestroy only while it still points at
 * the destroyed instance.
 */
package com.garletra.fido2.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.MatcherType;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

import app.fido2.ActivityStack;
import app.util.ByteUtils;
import app.util.FidoLogger;
import base.BaseActivity;
import fido2.FidoAuthHelper;
import fido2.FingerprintCompatFactory;
import resources.DrawableRes;
import resources.PasskeyDrawableRes;
import resources.StringRes;

public class BioActivity extends BaseActivity {

    /**
     * Set by the first triggerCallback call, so later outcomes are logged and dropped, for example
     * the CANCEL that onPause reports while the activity finishes after a success.
     */
    public volatile boolean resultSent;

    public FidoAuthHelper matcher;
    public InternalMessenger callbackMessenger;
    public byte[] finalChallenge;
    /**
     * Static and weak, so the static callbacks and listeners can reach the newest instance without
     * the static field holding a finished activity in memory.
     */
    public static WeakReference activityRef;
    public boolean isFastPay;

    public String transactionText;
    public String title;
    public String subtitle;


    public static void reportAuthError(BiometricResult.RESULT error) {
        finishWithResult(error);
    }

    public static void reportSuccess(BiometricResult.RESULT result, int authenticationType) {
        finishWithResultCode(result, authenticationType);
    }

    /**
     * Maps prompt errors to results: timeout gives TIMEOUT, canceled or user-canceled gives
     * CANCEL, lockout or permanent lockout gives TOO_MISMATCH, and any other code, such as a
     * hardware error, gives ERROR.
     */
    public static BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            FidoLogger.error("BioActivity", "onAuthenticationError errorCode:" + errorCode + " errString:" + errString);
            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT) {
                reportAuthError(BiometricResult.RESULT.TIMEOUT);
            } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                    || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                reportAuthError(BiometricResult.RESULT.CANCEL);

            } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT
                    || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) {
                reportAuthError(BiometricResult.RESULT.TOO_MISMATCH);
            } else {
                reportAuthError(BiometricResult.RESULT.ERROR);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            FidoLogger.debug("BioActivity", "onAuthenticationHelp helpCode:" + helpCode + " helpString:" + helpString);
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            FidoLogger.debug("BioActivity", "onAuthenticationSucceeded");
            reportSuccess(BiometricResult.RESULT.SUCCESS, result.getAuthenticationType());
        }

        // A non-matching attempt only logs, so the prompt stays open for another try, and a result
        // comes only from an error or a success.
        @Override
        public void onAuthenticationFailed() {
            FidoLogger.error("BioActivity", "onAuthenticationFailed");
        }
    };


    /**
     * Attached only when the matcher is not strong biometric (see startAuthenticate), and it maps
     * the button to CANCEL.
     */
    public static DialogInterface.OnClickListener cancelListener = (dialog, which) -> onCancelClicked(dialog, which);

    public static void onCancelClicked(DialogInterface dialog, int which) {
        FidoLogger.error("BioActivity", "BiometricPrompt onClick cancel");
        finishWithResult(BiometricResult.RESULT.CANCEL);
    }

    /**
     * The -1 authentication type is not copied into the result, because triggerCallback sets the
     * code only for SUCCESS.
     */
    public static void finishWithResult(BiometricResult.RESULT result) {
        finishWithResultCode(result, -1);
    }

    /**
     * When no instance is current or it is already destroyed, the result is dropped and nothing is
     * sent.
     */
    public static void finishWithResultCode(BiometricResult.RESULT result, int authenticationType) {
        BioActivity activity = (BioActivity) activityRef.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.triggerCallback(result, authenticationType);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed starts finishing, but the activity is not destroyed yet, so the
        // CANCEL still reaches triggerCallback.
        super.onBackPressed();
        FidoLogger.info("BioActivity", "onBackPressed");
        finishWithResult(BiometricResult.RESULT.CANCEL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the prompt starts, so callbacks arriving during startAuthenticate find
        // this instance.
        activityRef = new WeakReference(this);
        ActivityStack.getInstance().push(this);
        FidoLogger.info("BioActivity", "onCreate:" + this + ",savedInstanceState=" + savedInstanceState);
        setContentView(resources.LayoutRes.fido);
        Intent intent = getIntent();
        Bundle data = intent.getExtras();

        // Read before the check so that the error branch can still report to a messenger that
        // exists while the extras are missing.
        callbackMessenger = (InternalMessenger) intent.getParcelableExtra("callback");
        if (data != null && callbackMessenger != null) {
            // A missing extra defaults to FINGER_COMPAT, and an index outside MatcherType's range
            // throws.
            int matcherIndex = data.getInt("matcherType", MatcherType.FINGER_COMPAT.ordinal());
            MatcherType matcherType = MatcherType.values()[matcherIndex];

            transactionText = data.getString("transactionText");
            subtitle = data.getString("subtitle");
            title = data.getString("title");
            finalChallenge = data.getByteArray("finalChallenge");
            isFastPay = data.getBoolean("isFastPay", false);

            if (title == null) {
                title = getString(StringRes.passkey_biometric_verify);
            }
            FidoLogger.debug("BioActivity", "transactionText:" + transactionText);
            FidoLogger.debug("BioActivity", "subtitle:" + subtitle);
            FidoLogger.debug("BioActivity", "title:" + title);
            FidoLogger.debug("BioActivity", "finalChallenge:" + ByteUtils.toHex(finalChallenge));
            FidoLogger.debug("BioActivity", "matcherType:" + matcherType.name());

            // FINGER and FINGER_COMPAT share the same backend, and any other type gets the default
            // one.
            if (matcherType == MatcherType.FINGER_KS) {
                matcher = new FidoAuthHelper(FingerprintCompatFactory.getAndroidCompat());
            } else if (matcherType == MatcherType.FINGER) {
                matcher = new FidoAuthHelper(FingerprintCompatFactory.getFingerprintCompat());
            } else if (matcherType == MatcherType.FINGER_COMPAT) {
                matcher = new FidoAuthHelper(FingerprintCompatFactory.getFingerprintCompat());
            } else {
                matcher = new FidoAuthHelper(FingerprintCompatFactory.getDefaultCompat());
            }

            startAuthenticate();
        } else {
            FidoLogger.error("BioActivity", "onCreate: intent is null");
            // Sends ERROR directly rather than through triggerCallback, so resultSent stays false.
            finish();
            if (callbackMessenger != null) {
                callbackMessenger.sendResult(new BiometricResult(BiometricResult.RESULT.ERROR));
            }
        }
    }

    @Override
    public void onDestroy() {
        FidoLogger.info("BioActivity", "onDestroy:" + this);
        // A newer instance may already have replaced the reference in its own onCreate, and
        // clearing it here would cut that instance off from its callbacks.
        if (activityRef.get() == this) {
            activityRef.clear();
        }
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        FidoLogger.warn("BioActivity", "onPause: cancel for security");
        // Leaving the screen counts as a cancel, and this does nothing if a result was already
        // sent.
        finishWithResult(BiometricResult.RESULT.CANCEL);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info("BioActivity", "onResume");
    }

    // Passes events to authCallback only while this instance is the current one.
    private BiometricPrompt.AuthenticationCallback sessionCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (activityRef.get() == BioActivity.this) {
                    authCallback.onAuthenticationError(errorCode, errString);
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                if (activityRef.get() == BioActivity.this) {
                    authCallback.onAuthenticationSucceeded(result);
                }
            }
        };
    }

    public final void startAuthenticate() {
        FidoLogger.info("BioActivity", "startAuthenticate");
        boolean isStarted;

        int sdkVersion = Build.VERSION.SDK_INT;
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(getApplicationContext());
        builder.setTitle(title);
        if (!TextUtils.isEmpty(subtitle))
            builder.setSubtitle(subtitle);
        if (!TextUtils.isEmpty(transactionText))
            builder.setDescription(transactionText);
        // Logo setters exist only from VANILLA_ICE_CREAM on, so older devices show the prompt
        // without a logo.
        if (sdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (isFastPay) {
                builder.setLogoRes(DrawableRes.icon_fast_pay);
                builder.setLogoDescription(getString(StringRes.fast_pay_name));
            } else {
                builder.setLogoRes(PasskeyDrawableRes.icon_passkey_circle);
                builder.setLogoDescription(getString(StringRes.safety_verify));
            }
        }

        // The listener runs on a new single-thread executor, so a cancel is reported off the main
        // thread, which is why triggerCallback is synchronized.
        if (!matcher.isStrongBiometric())
            builder.setNegativeButton(getString(StringRes.cancel), Executors.newSingleThreadExecutor(),
                    cancelListener);

        isStarted = matcher.startBiometricAuthenticate(finalChallenge, builder, sessionCallback());

        FidoLogger.debug("BioActivity", "startAuthenticate isStarted=" + isStarted);
        // A prompt that fails to start is reported as ERROR, which also finishes the activity.
        if (!isStarted) {
            finishWithResult(BiometricResult.RESULT.ERROR);
        }

    }

    /**
     * The order of steps is: mark as sent, cancel the matcher so that no further callbacks arrive,
     * finish, then send to the messenger.
     */
    public final synchronized void triggerCallback(BiometricResult.RESULT result, int authenticationType) {
        FidoLogger.debug("BioActivity", "triggerCallback " + result);
        if (resultSent) {
            FidoLogger.error("BioActivity", "triggerCallback already return");
            return;
        }
        resultSent = true;

        if (matcher != null) {
            matcher.cancelAuthenticate();
        }

        finish();
        if (callbackMessenger != null) {
            BiometricResult biometricRes = new BiometricResult(result);
            if (result == BiometricResult.RESULT.SUCCESS) {
                // On success, code carries the prompt's authentication type. Other results keep
                // the default code.
                biometricRes.code = authenticationType;
            }

            callbackMessenger.sendResult(biometricRes);
            FidoLogger.debug("BioActivity", "triggerCallback end");
        } else {
            throw new NullPointerException("BioActivity callbackMessenger must not be Null");
        }
    }
}
