/*
 * Runs fingerprint authentication through FingerprintManager over a challenge and sends one
 * BiometricResult to the caller's InternalMessenger. onCreate reads the extras into instance and
 * static fields and picks a FidoAuthHelper backend. It then builds either a bottom-sheet panel for
 * fast pay or an inline layout, and starts identification. Fingerprint events, the cancel and
 * password menu items, the cancel button, back press and pause go through static helpers that look
 * up the current instance via activityRef and call triggerCallback, which sends only the first
 * result. Failed attempts raise a static counter and shake a hint message. Lockouts either report
 * at once or after a shake of a "disabled" message. The static fields are shared with the static
 * callback and are reset or overwritten on each onCreate.
 */
package com.garletra.fido2.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import resources.StyleRes;

import com.garberex.appcompat.panel.COUIBottomSheetBehavior;
import com.garberex.appcompat.panel.COUIBottomSheetDialog;
import com.garberex.appcompat.toolbar.COUIToolbar;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.MatcherType;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import app.fido2.ActivityStack;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.util.ByteUtils;
import app.util.Fido2Utils;
import app.util.FidoLogger;
import base.BaseActivity;
import fido.UiUtils;
import fido2.FidoAuthHelper;
import fido2.FingerprintCompatFactory;
import resources.IdRes;
import resources.LayoutRes;
import resources.MenuRes;
import resources.StringRes;

public class FPTActivity extends BaseActivity {

    public volatile boolean resultSent;
    /**
     * Set in onCreate from FingerprintCompatFactory.shouldSkipCheck. It decides whether the panel
     * or the inline content is shown and whether failures update the hint.
     */
    public static boolean fingerprintAvailable;

    public FidoAuthHelper matcher;
    public InternalMessenger callbackMessenger;
    public Operation operation;
    public byte[] finalChallenge;
    public TextView hintView;
    /**
     * The hint text and color from before the first failure of a shake sequence. Null means
     * nothing is saved.
     */
    private String savedHintMsg;
    private int savedHintColor;
    public static WeakReference activityRef;
    /**
     * Static so that the static authCallback can decide whether to read the matched fingerprint's
     * id.
     */
    public static MatcherType matcherType;

    public String transactionText;
    public String rpId;
    public String rpAlias;
    public static boolean isFastPay;
    /**
     * Reset to 0 in onCreate and raised on each failed attempt. At lockout, a value of 0 together
     * with fast pay reports TOO_MISMATCH without the disabled shake.
     */
    public static int mismatchCount;
    public static int fidoSdkVersion;

    public static void reportResult(BiometricResult.RESULT result) {
        finishWithResult(result);
    }

    public static void reportResultWithId(BiometricResult.RESULT result, byte[] bioId) {
        finishWithResultAndId(result, bioId);
    }

    public static void showMismatch(boolean isDisabled) {
        updateMismatchUI(isDisabled);
    }

    /**
     * Timeout gives TIMEOUT, and canceled or user-canceled gives CANCEL. A lockout after three
     * failed attempts has mismatchCount 3, so it shows the disabled shake when fingerprint is
     * available. It reports TOO_MISMATCH directly otherwise, or when there were no failures and
     * fast pay is on. Any other code gives ERROR.
     */
    public static FingerprintManager.AuthenticationCallback authCallback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            FidoLogger.debug("FPTActivity", "onAuthenticationError errorCode:" + errorCode + " errString:" + errString);
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
                reportResult(BiometricResult.RESULT.TIMEOUT);
            } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                    || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {

                reportResult(BiometricResult.RESULT.CANCEL);
            } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT
                    || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                if (getMismatchCount() == 0 && isFastPayEnabled()) {
                    reportResult(BiometricResult.RESULT.TOO_MISMATCH);
                } else {
                    if (isFingerprintAvailable()) {
                        showMismatch(true);
                    } else {
                        reportResult(BiometricResult.RESULT.TOO_MISMATCH);
                    }
                }
            } else {
                reportResult(BiometricResult.RESULT.ERROR);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            FidoLogger.debug("FPTActivity", "onAuthenticationHelp helpCode:" + helpCode + " helpString:" + helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            FidoLogger.debug("FPTActivity", "onAuthenticationSucceeded");
            // Only FINGER_KS attaches the matched fingerprint id. It may be null when it can't be
            // read, and triggerCallback then sends no id.
            if (getMatcherType() == MatcherType.FINGER_KS) {
                FidoLogger.debug("FPTActivity", "for compatible mode");
                reportResultWithId(BiometricResult.RESULT.SUCCESS, fingerprintIdOf(result));
            } else {
                reportResult(BiometricResult.RESULT.SUCCESS);
            }
        }

        // The count rises and the failure message shakes, while authentication keeps running for
        // another try.
        @Override
        public void onAuthenticationFailed() {
            FidoLogger.debug("FPTActivity", "onAuthenticationFailed");
            setMismatchCount(getMismatchCount() + 1);
            if (isFingerprintAvailable()) {
                showMismatch(false);
            }
        }
    };

    public static TextView getHintView(FPTActivity activity) {
        return activity.hintView;
    }

    public static int getMismatchCount() {
        return mismatchCount;
    }

    public static boolean isFingerprintAvailable() {
        return fingerprintAvailable;
    }

    public static boolean isFastPayEnabled() {
        return isFastPay;
    }

    public static MatcherType getMatcherType() {
        return matcherType;
    }

    public static void setMismatchCount(int count) {
        mismatchCount = count;
    }

    public static byte[] fingerprintIdOf(FingerprintManager.AuthenticationResult result) {
        return readBiometricId(result);
    }

    // reads the id of the matched fingerprint through hidden framework members
    public static byte[] readBiometricId(FingerprintManager.AuthenticationResult result) {
        FidoLogger.debug("FPTActivity", "getBioId enter");
        try {
            Field fingerprintField = Class.forName("android.hardware.fingerprint.FingerprintManager$AuthenticationResult")
                    .getDeclaredField("mFingerprint");
            fingerprintField.setAccessible(true);
            Object fingerprint = fingerprintField.get(result);
            if (fingerprint == null) {
                FidoLogger.warn("FPTActivity", "get mFingerprint failed");
                return null;
            }

            Class<?> fingerprintClass = Class.forName("android.hardware.fingerprint.Fingerprint");
            Object biometricId = fingerprintClass.getMethod("getBiometricId", new Class[]{}).invoke(fingerprint, new Object[]{});
            if (biometricId == null) {
                FidoLogger.warn("FPTActivity", "get fpID failed");
                return null;
            }

            // getBiometricId returns a boxed Integer. Any other type would throw here and be
            // caught below, giving null.
            int id = (int) biometricId;
            FidoLogger.debug("FPTActivity", "fpID:" + id);
            if (id == 0) {
                FidoLogger.warn("FPTActivity", "get fpId 0");
            }
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(id);
            return buffer.array();
        } catch (Exception e) {
            FidoLogger.error("FPTActivity", e.getMessage());
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FidoLogger.info("FPTActivity", "onBackPressed");
        finishWithResult(BiometricResult.RESULT.CANCEL);
    }

    public void onClick(View v) {
        // Only the bottom cancel button is handled, and clicks on other views are ignored.
        if (v.getId() == ViewIds.fpt_dialog_bottom_cancel) {
            FidoLogger.info("FPTActivity", "onClick: cancel");
            finishWithResult(BiometricResult.RESULT.CANCEL);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the window out of screenshots and screen recordings
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        activityRef = new WeakReference(this);
        ActivityStack.getInstance().push(this);
        FidoLogger.info("FPTActivity", "onCreate:" + this + ",savedInstanceState=" + savedInstanceState);
        // Set before showUi, because it decides which views become visible.
        fingerprintAvailable = FingerprintCompatFactory.shouldSkipCheck(this.getApplicationContext(), this.getPackageName());
        resultSent = false;
        // The count is static, so without this reset the failures of an earlier instance would
        // affect this instance's lockout handling.
        mismatchCount = 0;
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        callbackMessenger = intent.getParcelableExtra("callback");
        if (data != null && callbackMessenger != null) {
            // Missing extras default to REG and FINGER_COMPAT. An index outside the enum range
            // throws.
            int operationIndex = data.getInt("operation", Operation.REG.ordinal());
            operation = Operation.values()[operationIndex];
            int matcherIndex = data.getInt("matcherType", MatcherType.FINGER_COMPAT.ordinal());
            matcherType = MatcherType.values()[matcherIndex];
            transactionText = data.getString("transactionText", null);
            // The "subtitle" extra becomes rpId, shown as the domain or hint, and "title" becomes
            // rpAlias, shown as the app name or toolbar title.
            rpId = data.getString("subtitle", null);
            rpAlias = data.getString("title", null);
            finalChallenge = data.getByteArray("finalChallenge");
            isFastPay = data.getBoolean("isFastPay", false);
            fidoSdkVersion = data.getInt("fidoSdkVersion", 0);

            if (matcherType == MatcherType.FINGER_KS) {
                matcher = new FidoAuthHelper(FingerprintCompatFactory.getAndroidCompat());
            } else if (matcherType == MatcherType.FINGER) {
                matcher = new FidoAuthHelper(FingerprintCompatFactory.getFingerprintCompat());
            } else if (matcherType == MatcherType.FINGER_COMPAT) {
                matcher = new FidoAuthHelper(FingerprintCompatFactory.getFingerprintCompat());
            } else {
                matcher = new FidoAuthHelper(FingerprintCompatFactory.getDefaultCompat());
            }
            if (TextUtils.isEmpty(rpAlias)) {
                rpAlias = getString(StringRes.passkey_finger_verify);
            }
            FidoLogger.info("FPTActivity", "matcherType=" + matcherType);
            FidoLogger.info("FPTActivity", "transactionText:" + transactionText);
            FidoLogger.info("FPTActivity", "rpId:" + rpId);
            FidoLogger.info("FPTActivity", "rpAlias:" + rpAlias);
            FidoLogger.info("FPTActivity", "finalChallenge:" + ByteUtils.toHex(finalChallenge));
            FidoLogger.info("FPTActivity", "isFastPay:" + isFastPay);

            // The UI is built first so that hintView exists before any fingerprint callback tries
            // to update it.
            showUi();
            startIdentify();
        } else {
            FidoLogger.error("FPTActivity", "onCreate: intent is null");
            finish();
            // ERROR is sent directly, leaving resultSent false.
            if (callbackMessenger != null) {
                callbackMessenger.sendResult(new BiometricResult(BiometricResult.RESULT.ERROR));
            }

        }
    }

    @Override
    public void onDestroy() {
        FidoLogger.info("FPTActivity", "onDestroy:" + this);
        // The panel is closed before the activity window goes away.
        dismissDialog();
        // Only cleared while it still points here, since a newer instance may have replaced it in
        // its own onCreate.
        if (activityRef.get() == this) {
            activityRef.clear();
        }
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }


    @Override
    public void onPause() {
        FidoLogger.warn("FPTActivity", "onPause: cancel for security");
        // Leaving the screen counts as a cancel, and this does nothing if a result was already
        // sent.
        finishWithResult(BiometricResult.RESULT.CANCEL);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info("FPTActivity", "onResume");
    }

    public static boolean onCancelMenu(MenuItem item) {
        FidoLogger.info("FPTActivity", "onClick: cancel");
        finishWithResult(BiometricResult.RESULT.CANCEL);
        // Returning true consumes the menu click.
        return true;
    }

    public static boolean onUsePasswordMenu(MenuItem item) {
        FidoLogger.info("FPTActivity", "onClick: cancel");
        finishWithResult(BiometricResult.RESULT.USE_PASSWORD);
        return true;
    }

    public static void finishWithResult(BiometricResult.RESULT result) {
        finishWithResultAndId(result, null);
    }

    /**
     * When no instance is current or it is already destroyed, the result is dropped.
     */
    public static void finishWithResultAndId(BiometricResult.RESULT result, byte[] bioId) {
        FPTActivity activity = (FPTActivity) activityRef.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.triggerCallback(result, bioId);
        }
    }

    public static void updateMismatchUI(boolean isDisabled) {
        FidoLogger.info("FPTActivity", "updateMismatchUI:");
        FPTActivity activity = (FPTActivity) activityRef.get();
        if (activity != null && !activity.isDestroyed()) {
            View view = getHintView(activity);
            // hintView stays null when the panel was not built because fingerprint is unavailable.
            if (view == null) {
                return;
            }
            // The tag is set once the disabled message shows, so later failures or lockouts can't
            // overwrite it or schedule a second TOO_MISMATCH.
            if (view.getTag() != null) {
                return;
            }
            int color = a2.a_2.b(activity, resources.R.attr.couiColorRed, 0);
            // TOO_MISMATCH is reported only when the shake ends, so the user sees the disabled
            // message first.
            if (isDisabled) {
                getHintView(activity).setTextColor(color);
                getHintView(activity).setText(StringRes.passkey_finger_disable);
                Animation shake = AnimationUtils.loadAnimation(activity, resources.R.anim.shake);
                getHintView(activity).startAnimation(shake);
                activity.hintView.setTag(true);
                shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        FidoLogger.debug("FPTActivity", "onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FidoLogger.info("FPTActivity", "onAnimationEnd");
                        reportResult(BiometricResult.RESULT.TOO_MISMATCH);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        FidoLogger.debug("FPTActivity", "onAnimationRepeat");
                    }
                });
            } else {
                // The text and color shown before the first failure are saved so the failure
                // message can be undone when the shake ends.
                if (activity.savedHintMsg == null) {
                    activity.savedHintMsg = getHintView(activity).getText().toString();
                    activity.savedHintColor = getHintView(activity).getCurrentTextColor();
                }
                // Example: the hint shows the verify prompt. The first failure saves it, and a
                // second failure during the shake finds the saved text still set. Both shakes
                // therefore restore the original prompt and not the failure message.
                String lastMsg = activity.savedHintMsg;
                int lastColor = activity.savedHintColor;
                getHintView(activity).setTextColor(color);
                getHintView(activity).setText(StringRes.passkey_verify_fail);
                Animation shake = AnimationUtils.loadAnimation(activity, resources.R.anim.shake);
                getHintView(activity).startAnimation(shake);
                shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        FidoLogger.debug("FPTActivity", "onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clearing lets the next failure save whatever the hint shows at that
                        // point.
                        activity.savedHintMsg = null;
                        getHintView(activity).setTextColor(lastColor);
                        getHintView(activity).setText(lastMsg);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        FidoLogger.debug("FPTActivity", "onAnimationRepeat");
                    }
                });
            }
        }
    }

    /**
     * The main content stays invisible unless fingerprint is available. The transaction text shows
     * only when present, and the domain only for a non-empty rpId.
     */
    public void showInlineUi() {
        setContentView(LayoutIds.fpt_dialog_fido2);
        hintView = (TextView) findViewById(ViewIds.fpt_dialog_hint_text);
        TextView appName = (TextView) findViewById(ViewIds.fpt_dialog_rp);
        UiUtils.enableMarquee(this, appName, -1);
        TextView textInfo = findViewById(ViewIds.transaction_content_text);
        View content = findViewById(ViewIds.main_layout);
        content.setVisibility(View.INVISIBLE);
        if (fingerprintAvailable) {
            content.setVisibility(View.VISIBLE);
        }
        hintView.setText(StringRes.passkey_finger_verify);
        if (transactionText != null) {
            textInfo.setText(transactionText);
            textInfo.setVisibility(View.VISIBLE);
        }
        appName.setText(rpAlias);
        appName.setVisibility(View.VISIBLE);
        TextView domain = (TextView) findViewById(ViewIds.fpt_dialog_title);
        if (!TextUtils.isEmpty(rpId)) {
            domain.setVisibility(View.VISIBLE);
            domain.setText(rpId);
            UiUtils.enableMarquee(this, domain, -1);
        }
    }

    /**
     * Set only by showBottomSheet, so it stays null in the inline layout.
     */
    public COUIBottomSheetDialog bottomSheetDialog;

    public void dismissDialog() {
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss(false);
            // Cleared so that a repeated dismissDialog call does nothing.
            bottomSheetDialog = null;
        }
    }


    public final void expandPanel(final DialogInterface dialog) {
        if (bottomSheetDialog != null) {
            // 3: expanded panel state
            ((COUIBottomSheetBehavior) bottomSheetDialog.getBehavior()).setPanelState(3);
        }
    }

    public void showBottomSheet() {
        // The base layout is set first. Without fingerprint, the method returns here with no panel
        // and hintView still null.
        setContentView(LayoutRes.fido);
        if (!fingerprintAvailable) {
            return;
        }
        bottomSheetDialog = new COUIBottomSheetDialog(this, StyleRes.DefaultBottomSheetDialog);
        bottomSheetDialog.setIsHandlePanel(true);
        // keep the dialog out of screenshots and screen recordings
        bottomSheetDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        View view = LayoutInflater.from(this).inflate(LayoutRes.coui_panel_finger_dialog, null);
        bottomSheetDialog.setContentView(view);
        // The fingerprint icon is shown only on foldable screens or devices with a power-button
        // sensor.
        if (UiUtils.isFoldableScreen(this) || Fido2Utils.isPowerButtonFps(this)) {
            View fingerIcon = view.findViewById(IdRes.fingerprint_icon);
            fingerIcon.setVisibility(View.VISIBLE);
        }
        hintView = (TextView) view.findViewById(IdRes.subtitle);
        hintView.setGravity(Gravity.CENTER_HORIZONTAL);//set text center
        // The hint shows rpId when one is given, and otherwise the text from the layout.
        if (!TextUtils.isEmpty(rpId)) {
            hintView.setText(rpId);
        }

        COUIToolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setTitle(rpAlias);
        toolbar.setIsTitleCenterStyle(true);
        TextView titleText = (TextView) toolbar.getTitleView();
        UiUtils.enableMarquee(this, titleText, -1);
        toolbar.inflateMenu(MenuRes.menu_panel_cancel);
        toolbar.getMenu().findItem(IdRes.cancel).setOnMenuItemClickListener(item -> onCancelMenu(item));
        // The password option is added only for SIGN operations when the caller's version is at
        // least 232. A missing extra reads as 0 and gets no option.
        if (fidoSdkVersion >= 232 && operation == Operation.SIGN) {
            toolbar.getMenu().findItem(IdRes.add).setEnabled(true).setTitle(StringRes.password_payment).setOnMenuItemClickListener(item -> onUsePasswordMenu(item));
        }

        // In night mode, the panel keeps its default background.
        if (!app.display.NightModeUtils.isNightMode(this)) {
            bottomSheetDialog.setPanelBackground(ResourcesCompat.getDrawable(this.getResources(), resources.DrawableRes.coui_window_bg_with_card, this.getTheme()));
            int surfaceColor = a2.a_2.a(this, resources.R.attr.couiColorSurfaceWithCard);
            bottomSheetDialog.setPanelBackgroundTintColor(surfaceColor);
        }

        bottomSheetDialog.setOnShowListener(dialog -> expandPanel(dialog));
        bottomSheetDialog.show();
        // Set after show. Outside taps, back on the dialog and dragging then can't close the
        // panel, which leaves the menu items to end it.
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setDraggable(false);
        bottomSheetDialog.hideDragView();
    }

    public void showUi() {
        // Fast pay uses the bottom-sheet panel, and other requests use the inline layout.
        if (isFastPay) {
            showBottomSheet();
        } else {
            showInlineUi();
        }
    }

    // Passes events to authCallback only while this instance is the current one.
    private FingerprintManager.AuthenticationCallback sessionCallback() {
        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (activityRef.get() == FPTActivity.this) {
                    authCallback.onAuthenticationError(errorCode, errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (activityRef.get() == FPTActivity.this) {
                    authCallback.onAuthenticationHelp(helpCode, helpString);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (activityRef.get() == FPTActivity.this) {
                    authCallback.onAuthenticationSucceeded(result);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (activityRef.get() == FPTActivity.this) {
                    authCallback.onAuthenticationFailed();
                }
            }
        };
    }

    public void startIdentify() {
        boolean isStarted;

        isStarted = matcher.startFingerprintAuthenticate(finalChallenge, sessionCallback());

        FidoLogger.debug("FPTActivity", "startIdentify isStarted=" + isStarted);
        // A fingerprint session that fails to start is reported as ERROR, which also finishes the
        // activity.
        if (!isStarted) {
            finishWithResult(BiometricResult.RESULT.ERROR);
        }

    }

    /**
     * Only the first call sends a result. It cancels the matcher so no further callbacks arrive,
     * finishes, then sends. bioId is attached only on SUCCESS and only when it is non-null.
     */
    public void triggerCallback(BiometricResult.RESULT result, byte[] bioId) {
        FidoLogger.debug("FPTActivity", "triggerCallback " + result);
        if (resultSent) {
            FidoLogger.error("FPTActivity", "triggerCallback already return");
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
                if(bioId != null) {
                    biometricRes.bioId = bioId;
                }
            }

            callbackMessenger.sendResult(biometricRes);
            FidoLogger.debug("FPTActivity", "triggerCallback end");
        } else {
            throw new NullPointerException("FPTActivity callbackMessenger must not be Null");
        }
    }
}
