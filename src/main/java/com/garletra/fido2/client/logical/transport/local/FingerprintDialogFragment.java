/*
 * Shows a fingerprint prompt, runs FingerprintManager authentication on API 23 and later, and
 * turns the platform callbacks into calls on the caller's AuthenticationCallback. setCryptoObject
 * must run before the view is created, because onCreateView posts the authenticate call with
 * whatever mCrypto holds at that point. Success, errors, pausing and dialog cancel each check and
 * set returnState, so the first of them ends the session, cancels the signal and dismisses the
 * dialog, and the later ones return early. A wrong finger does not end the session: it reports
 * onAuthenticationFailed and schedules the hint text to revert. On success the finger id is read
 * by reflection and delivered together with the crypto object.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import com.garletra.fido2.client.fido2_client.R;
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.lang.reflect.Method;
import java.security.Signature;

public class FingerprintDialogFragment extends DialogFragment {
    private final static String TAG = "FingerprintDialogFragment";
    private final static int DELAY_SHOW_MS = 0;
    /**
     * postDelayed takes milliseconds, so these delays are 500 ms, 500 ms and 300 ms.
     * DELAY_SHOW_MS of 0 still defers the call to the next message-loop turn.
     */
    private final static int DELAY_CALLBACK_FAILED_MS = 500;
    private final static int DELAY_RECOVER_MS = 500;
    private final static int DELAY_CALLBACK_SUCCESS_MS = 300;
    /**
     * Outcome codes passed to AuthenticationCallback.onAuthenticationError. CANCEL comes from the
     * close button, onPause and onCancel, and the other three come only from updateError.
     */
    protected final static int ERR_TYPE_CANCEL = 1;
    protected final static int ERR_TYPE_FAILED = 2;
    protected final static int ERR_TYPE_TIMEOUT = 3;
    protected final static int ERR_TYPE_ERR = 4;

    /**
     * Stays null below API 23 or when setCryptoObject was never called, and authenticate then runs
     * without a crypto object.
     */
    private FingerprintManager.CryptoObject mCrypto = null;
    /**
     * Created only in initData, so it is null below API 23 and cancel() then does nothing.
     */
    private CancellationSignal mCancellationSignal = null;
    private FingerprintManager mFingerManager = null;
    /**
     * Created on both onCreateView paths, because updateError, updateSuccess and updateFailed all
     * post delayed work through it.
     */
    private Handler mHandler = null;
    private final AuthenticationCallback mCallback;
    /**
     * End-of-session flag, set by whichever end path runs first. updateSuccess, updateError,
     * onPause, onCancel and recoverPlease check it and stop early once it is true.
     */
    private volatile boolean returnState = false;
    private View root = null;
    private View rvClose = null;
    private TextView tvHint = null;

    /**
     * The callback may be null, and every call made on it is null-checked.
     */
    public FingerprintDialogFragment(final AuthenticationCallback callback) {
        mCallback = callback;
    }

    /**
     * Below API 23 the signature is ignored and no crypto object is used.
     */
    public void setCryptoObject(final Signature signature) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCrypto = new FingerprintManager.CryptoObject(signature);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.finger_auth_dialog, container, true);
        initView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initData();
        } else {
            // Below API 23 no scan starts. The handler is still needed because updateError posts
            // its callback through it, and error code 0 maps to ERR_TYPE_ERR after the 500 ms
            // delay.
            mHandler = new Handler();
            updateError(0, getString(R.string.finger_auth_hint_unsupported));
        }
        return root;
    }

    private void initView() {
        rvClose = root.findViewById(R.id.rv_finger_auth_close);
        rvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button stops the scan and reports ERR_TYPE_CANCEL with a null message.
                // It sets returnState so that later end paths return early.
                cancel();
                returnState = true;
                if (mCallback != null) {
                    mCallback.onAuthenticationError(ERR_TYPE_CANCEL, null);
                }
                dismiss();
            }
        });
        tvHint = root.findViewById(R.id.tv_finger_auth_hint);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initData() {
        // The handler binds to the looper of the thread running onCreateView, which is the main
        // thread. Posted work therefore runs there, alongside the platform callbacks, since
        // authenticate is given no handler of its own.
        mHandler = new Handler();
        mCancellationSignal = new CancellationSignal();
        mFingerManager = (FingerprintManager)getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Flags are 0. If mCrypto is null, the scan runs without a crypto object and the
                // success result carries none.
                mFingerManager.authenticate(mCrypto, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        FidoLogger.debug(TAG, "onAuthenticationError errorCode:" + errorCode + " errString:" + errString);
                        updateError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        super.onAuthenticationHelp(helpCode, helpString);
                        FidoLogger.debug(TAG, "onAuthenticationHelp helpCode:" + helpCode + " helpString:" + helpString);
                        if (!TextUtils.isEmpty(helpString)) {
                            tvHint.setText(helpString);
                        }
                        // A help code of 1011 ends the session like an error. The cancel hint is
                        // shown and updateError reports it with code 0, which becomes
                        // ERR_TYPE_ERR.
                        if (helpCode == 1011) {
                            FidoLogger.error(TAG, "onAuthenticationHelp for full screen back");
                            updateError(0,
                                    getString(R.string.finger_auth_hint_cancel));
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        FidoLogger.debug(TAG, "onAuthenticationSucceeded success");
                        updateSuccess(result);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        FidoLogger.debug(TAG, "onAuthenticationFailed");
                        updateFailed();
                    }
                }, null);
            }
        }, DELAY_SHOW_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        FidoLogger.debug(TAG, "onPause");
        // Leaving the screen before any outcome cancels the scan and reports ERR_TYPE_CANCEL with
        // an empty message. Once an outcome has been reported, this returns at once.
        if (returnState) {
            return;
        }
        returnState = true;
        FidoLogger.debug(TAG, "onPause go on");
        cancel();
        dismiss();
        if (mCallback != null) {
            mCallback.onAuthenticationError(ERR_TYPE_CANCEL, "");
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        FidoLogger.debug(TAG, "onCancel");
        // Same end path as onPause, taken when the dialog itself is cancelled, for example by the
        // back key or a touch outside it.
        if (returnState) {
            return;
        }
        returnState = true;
        FidoLogger.debug(TAG, "onCancel go on");
        cancel();
        dismiss();
        if (mCallback != null) {
            mCallback.onAuthenticationError(ERR_TYPE_CANCEL, "");
        }

    }

    private void updateSuccess(final FingerprintManager.AuthenticationResult result) {
        FidoLogger.debug(TAG, "updateSuccess");
        if (returnState) {
            return;
        }
        returnState = true;
        FidoLogger.debug(TAG, "updateSuccess go on");
        // The scan is cancelled after success so the sensor stops. The callback then waits 300 ms
        // so the OK hint is visible before the dismiss.
        tvHint.setText(getString(R.string.finger_auth_hint_ok));
        cancel();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // fingerId is null when reflection fails. Success is still reported, and
                // FingerprintMatcher then stores null as bioId.
                byte[] fingerId = getFingerId(result);
                FidoLogger.debug(TAG, "fingerId:" + ByteUtils.toHex(fingerId));
                dismiss();
                AuthenticationResult actualResult = new AuthenticationResult(result.getCryptoObject(), fingerId);
                if (mCallback != null) {
                    mCallback.onAuthenticationSucceeded(actualResult);
                }
            }
        }, DELAY_CALLBACK_SUCCESS_MS);
    }

    private void updateError(final int errCode, final CharSequence err) {
        FidoLogger.debug(TAG, "updateError");
        if (returnState) {
            return;
        }
        returnState = true;
        FidoLogger.debug(TAG, "updateError go on");
        tvHint.setText(err);
        cancel();
        // Drops a pending hint reset from updateFailed so it cannot replace the error text.
        mHandler.removeCallbacks(recoverPlease);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
                int status;
                // Maps platform codes to outcome codes. FINGERPRINT_ERROR_LOCKOUT becomes
                // ERR_TYPE_FAILED and FINGERPRINT_ERROR_TIMEOUT becomes ERR_TYPE_TIMEOUT. Any
                // other code becomes ERR_TYPE_ERR, including the 0 used for the unsupported and
                // help-code cases.
                if (errCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    status = ERR_TYPE_FAILED;
                } else if (errCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
                    status = ERR_TYPE_TIMEOUT;
                } else {
                    status = ERR_TYPE_ERR;
                }
                if (mCallback != null) {
                    mCallback.onAuthenticationError(status, err);
                }
            }
        }, DELAY_CALLBACK_FAILED_MS);
    }

    private void updateFailed() {
        // This path does not check returnState and does not end the session, so the scan keeps
        // running. The caller hears onAuthenticationFailed, and 500 ms later the prompt hint
        // returns unless the session has ended by then. Each failure posts its own reset.
        tvHint.setText(getString(R.string.finger_auth_hint_failed));
        if (mCallback != null) {
            mCallback.onAuthenticationFailed();
        }
        mHandler.postDelayed(recoverPlease, DELAY_RECOVER_MS);
    }

    private void cancel() {
        FidoLogger.debug(TAG, "cancel");
        // Null below API 23, where no scan was started.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    /**
     * Restores the prompt text after a failed attempt, and skips that once the session has ended.
     */
    private final Runnable recoverPlease = new Runnable() {
        @Override
        public void run() {
            if (returnState) {
                return;
            }
            tvHint.setText(getString(R.string.finger_auth_hint_please));
        }
    };

    /**
     * Reads the enrolled finger's id through non-public members of the platform class. Any missing
     * member, a null result or a non-Integer id yields null instead of an exception. The int is
     * converted to bytes by ByteUtils.intToBytesLittleEndian.
     */
    private byte[] getFingerId(final FingerprintManager.AuthenticationResult authResult) {
        try {
            Method fingerPrintMethod = FingerprintManager.AuthenticationResult.class.getDeclaredMethod("getFingerprint");
            if (fingerPrintMethod != null) {
                FidoLogger.debug(TAG, "fingerPrintMethod found");
                fingerPrintMethod.setAccessible(true);
                Object fingerPrint = fingerPrintMethod.invoke(authResult);
                if (fingerPrint != null) {
                    FidoLogger.debug(TAG, "fingerPrint obj found");
                    Class fingerPrintClass = Class.forName("android.hardware.fingerprint.Fingerprint");
                    if (fingerPrintClass != null) {
                        FidoLogger.debug(TAG, "fingerPrintClass found");
                        Method fingerPrintIdMethod = fingerPrintClass.getMethod("getFingerId");
                        if (fingerPrintIdMethod != null) {
                            FidoLogger.debug(TAG, "fingerPrintIdMethod found");
                            fingerPrintIdMethod.setAccessible(true);
                            Object fingerPrintIdObj = fingerPrintIdMethod.invoke(fingerPrint);
                            // Only an id that is an Integer object is converted; any other value
                            // falls through to the null return.
                            if (fingerPrintIdObj != null
                                    && (fingerPrintIdObj instanceof Integer
                                    || int.class.isAssignableFrom( fingerPrintIdObj.getClass() ))) {
                                int fingerPrintId = (Integer) fingerPrintIdObj;
                                FidoLogger.debug(TAG, "fingerPrintId :" + String.format("%x", fingerPrintId));
                                return ByteUtils.intToBytesLittleEndian(fingerPrintId);
                            }
                        }
                    }
                }
            } else {
                FidoLogger.debug(TAG, "fingerPrintMethod not found");
            }
        } catch (ClassNotFoundException e) {
            FidoLogger.debug(TAG, "ClassNotFoundException:" + e.getMessage());
        } catch (IllegalAccessException e) {
            FidoLogger.debug(TAG, "IllegalAccessException:" + e.getMessage());
        } catch (Exception e) {
            FidoLogger.debug(TAG, "Exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Result handed to onAuthenticationSucceeded. It holds the platform crypto object from the
     * successful scan and the finger id bytes, which may be null.
     */
    protected static class AuthenticationResult {
        private final FingerprintManager.CryptoObject mCryptoObject;
        private final byte[] fingerId;

        AuthenticationResult(final FingerprintManager.CryptoObject cryptoObject, final byte[] fingerId) {
            mCryptoObject = cryptoObject;
            this.fingerId = fingerId;
        }

        public FingerprintManager.CryptoObject getCryptoObject() {
            return mCryptoObject;
        }

        public byte[] getFingerId() {
            return fingerId;
        }
    }

    /**
     * Every method has an empty default, so callers override only what they need. errString is
     * null from the close button, empty from onPause and onCancel, and otherwise the platform text
     * or a hint string.
     */
    protected static abstract class AuthenticationCallback {
        public void onAuthenticationError(final int errorCode,
                                          final CharSequence errString) {}

        public void onAuthenticationSucceeded(final AuthenticationResult result) {}

        public void onAuthenticationFailed() {}
    }
}
