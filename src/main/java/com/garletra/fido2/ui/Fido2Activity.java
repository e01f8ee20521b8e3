/*
 * Hosts the FIDO2 request screen. It restores or reads the request intent and binds a
 * Fido2ActivityViewModel that owns the client and its state. Each event the view model publishes
 * becomes a fragment, a dialog, a biometric activity, or a result sent back through a messenger.
 * Completion runs through onCompleted, which may first show a protect screen and then a cloud sync
 * dialog before the view model finishes with the result. The view model's ready and loading flags
 * gate those steps, and its caller package value doubles as the tag of the fragment currently
 * shown.
 */
package com.garletra.fido2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.PasskeyResult;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.passkey.CodeBookServiceProxy;
import com.garletra.fido2.passkey.hand.DetectionResponse;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import app.account.AccountUtils;
import app.matcher.AbstractMatcher;
import app.passkey.ui.BleCachedFragment;
import app.passkey.ui.BleScanFragment;
import app.passkey.ui.NfcFragment;
import app.passkey.ui.PasskeyCreationFragment;
import app.passkey.ui.PasskeyRequestFragment;
import app.passkey.ui.ProtectFragment;
import app.passkey.ui.QrCodeFragment;
import app.passkey.ui.QrCodePadFragment;
import app.passkey.ui.RecordBiometricsFragment;
import app.passkey.ui.SelectFragment;
import app.passkey.ui.UsbFragment;
import app.util.Fido2Utils;
import app.util.FidoLogger;

import fido.FidoUtil;
import fido.TaskExecutor;
import fido.UiUtils;
import fido.client.Fido2Cache;

import java.util.ArrayList;
import java.util.Set;

import base.BaseActivity;

import resources.LayoutRes;
import resources.StringRes;

import ui.dialog.MultiUserDialogFragment;
import ui.dialog.CodeBookDialogFragment;

/**
 * The fido2's main view
 */
public class Fido2Activity extends BaseActivity {

    public Fido2ActivityViewModel viewModel;

    /**
     * Runs on every onCreate, including recreation, because LiveData drops observers whose
     * lifecycle owner is destroyed, so each new activity instance must subscribe again.
     */
    private void observeAllEvents() {
        FidoLogger.info("Fido2Activity", "observeAllEvents");
        // done
        subscribeIntent();

        // tips, which transport available
        subscribeExternalView();

        // passkey
        subscribePasskeyCreation();
        subscribePasskeyRequest();

        // safety key
        subscribeSafetyKeyCreation();
        subscribeSafetyKeyRequest();

        // biometrics
        subscribeBiometricRecord();
        subscribeBiometricMatch();
    }

    public final void subscribeIntent() {
        viewModel.getCompletedEvent().observe(this, intent -> this.onCompleted((Intent) intent));
    }

    public final void subscribeExternalView() {
        viewModel.getExternalViewEvent().observe(this, transports -> this.onExternalViewChanged((Set) transports));
    }

    public final void subscribePasskeyCreation() {
        viewModel.getPasskeyCreationEvent().observe(this, data -> this.observePasskeyCreation((PasskeyCreationData) data));
    }

    public final void subscribePasskeyRequest() {
        viewModel.getPasskeyRequestEvent().observe(this, data -> this.observePasskeyRequest((PasskeyRequestData) data));
    }

    public final void subscribeSafetyKeyCreation() {
        viewModel.getSafetyKeyCreationEvent().observe(this, data -> this.observeSafetyKeyCreation((SafetyKeyCreationData) data));
    }

    public final void subscribeSafetyKeyRequest() {
        // Safety key requests are only logged; no screen is opened for them.
        viewModel.getSafetyKeyRequestEvent().observe(this, data -> logSafetyKeyRequest((SafetyKeyRequestData) data));
    }

    public final void subscribeBiometricRecord() {
        viewModel.getBiometricsRecordEvent().observe(this, data -> this.observeBiometricsRecord((BiometricData) data));
    }

    public final void subscribeBiometricMatch() {
        viewModel.getBiometricsMatchEvent().observe(this, data -> this.observeBiometricsMatch((BiometricData) data));
    }

    /**
     * True only when the result is OK and the view model has recorded some passkey operation,
     * whichever kind it is.
     */
    public final boolean isPasskeySuccess(Intent data) {
        boolean ret = viewModel.isResultOk(data) && viewModel.getPasskeyOperation() != null;
        FidoLogger.info("Fido2Activity", "isPasskeySuccess: " + ret);
        return ret;
    }

    /**
     * Requires a secure element and an OK result. Because && binds tighter than ||, the last line
     * reads as passkey REG, or safety key REG that has finished. Example: a passkey SIGN alongside
     * a finished safety key REG still returns true through the second term.
     */
    public final boolean isProtectRequired(Intent data) {
        if (!Fido2Utils.hasSecureElement(getApplicationContext())) {
            return false;
        }

        if (!viewModel.isResultOk(data)) {
            return false;
        }
        boolean passkeyCreate = viewModel.getPasskeyOperation() == Operation.REG;
        boolean isSafetyKeyOperation = viewModel.getSafetyKeyOperation() == Operation.REG;
        boolean isSafetyKeySuccess = viewModel.isSafetyKeyFinished();
        return passkeyCreate || isSafetyKeyOperation && isSafetyKeySuccess;
    }

    /**
     * Two one-time gates run here; within this class the ready and loading flags are only ever set
     * to true. On the first call, if protection is required, ProtectFragment is shown and nothing
     * is forwarded. On the first call that passes the loading gate with a passkey success, the
     * cloud dialog check runs on a pool thread instead. Any later call falls through to
     * forwardIntentToCallback. When showCodebookCloudDialog reposts the completed event, both
     * flags are already set, so that second pass forwards the result.
     */
    public final void onCompleted(Intent data) {
        FidoLogger.info("Fido2Activity", "onCompleted: " + data);
        if (!viewModel.isReady()) {
            viewModel.setReady(true);
            // 检测是弹出保护界面
            if (isProtectRequired(data)) {
                addFragment(ProtectFragment.newInstance(data, null,
                                viewModel.isSafetyKeyFinished(), false),
                        "ProtectFragment");
                return;
            }
        }
        if (!viewModel.isLoading()) {
            viewModel.setLoading(true);
            if (isPasskeySuccess(data)) {
                TaskExecutor.getInstance().executeOnPool(() -> showCodebookCloudDialog(data));
                return;
            }
        }
        forwardIntentToCallback(data);
    }

    public final void forwardIntentToCallback(@NonNull Intent data) {
        viewModel.finishWithResult(this, data);
    }

    /**
     * If SelectFragment is showing, only it is removed; otherwise the fragment under the current
     * tag is removed. The view model is released only when neither is showing, so removing a
     * fragment never releases it in the same call.
     */
    public void revertHomeFragment() {
        Fragment currentFragment = findFragment(getCurrentTag());
        boolean showCurrentFragment = currentFragment != null && !currentFragment.isRemoving();
        Fragment selectFragment = findFragment("SelectFragment");
        boolean showSelectFragment = selectFragment != null && !selectFragment.isRemoving();

        if (showSelectFragment) {
            FidoLogger.info("Fido2Activity", "revertHomeFragment: SelectFragment");
            removeFragment("SelectFragment");
        } else if (showCurrentFragment) {
            FidoLogger.info("Fido2Activity", "revertHomeFragment: " + getCurrentTag());
            removeFragment(getCurrentTag());
        }
        if (!showCurrentFragment && !showSelectFragment) {
            viewModel.release();
        }
    }

    /**
     * The caller package value stands in as the fragment tag; this class sets it to tags such as
     * "SelectFragment" before adding the matching fragment.
     */
    public String getCurrentTag() {
        return viewModel.getCallerPackage();
    }

    /**
     * Any user id other than 0 gets the multi-user dialog and no creation flow. For PROVIDER
     * requests no UI is shown: CONTINUE goes straight back through the messenger, and a missing
     * messenger is only logged. Other sources open PasskeyCreationFragment and record its tag
     * first.
     */
    public final void observePasskeyCreation(PasskeyCreationData data) {
        int userId = FidoUtil.getCurrentUserId();
        if (userId != 0) {
            MultiUserDialogFragment multiUserDialogFragment = MultiUserDialogFragment.newInstance(false);
            multiUserDialogFragment.show(getSupportFragmentManager(), "MultiUserDialogFragment");
            return;
        }
        InternalMessenger callback = viewModel.getPasskeyCreationMessenger();
        FidoLogger.info("Fido2Activity", "observePasskeyCreation: trigger event");
        if (viewModel.getClient().getRequestSource() == RequestSource.PROVIDER) {
            if (callback == null) {
                FidoLogger.error("Fido2Activity", "callbackMessenger must not be Null");
            } else {
                callback.sendResult(new PasskeyResult(PasskeyResult.RESULT.CONTINUE));
            }
        } else {
            viewModel.setCallerPackage("PasskeyCreationFragment");
            addFragment(PasskeyCreationFragment.newCreationInstance(false, data, callback),
                    "PasskeyCreationFragment");
        }
    }

    /**
     * Follows the same user and source checks as observePasskeyCreation, but shows the request
     * fragment instead of the creation fragment.
     */
    public final void observePasskeyRequest(PasskeyRequestData data) {
        int userId = FidoUtil.getCurrentUserId();
        if (userId != 0) {
            MultiUserDialogFragment multiUserDialogFragment = MultiUserDialogFragment.newInstance(false);
            multiUserDialogFragment.show(getSupportFragmentManager(), "MultiUserDialogFragment");
            return;
        }
        InternalMessenger callback = viewModel.getPasskeyRequestMessenger();
        FidoLogger.info("Fido2Activity", "observePasskeyRequest: trigger event");
        if (viewModel.getClient().getRequestSource() == RequestSource.PROVIDER) {
            if (callback == null) {
                FidoLogger.error("Fido2Activity", "callbackMessenger must not be Null");
            } else {
                // The PROVIDER path continues with the first credential only, so the list must not
                // be empty or get(0) throws.
                ArrayList<PasskeyRequestData.Credential> list = data.getCredentials();
                callback.sendResult(new PasskeyResult(
                        PasskeyResult.RESULT.CONTINUE, list.get(0)));
            }
        } else {
            viewModel.setCallerPackage("PasskeyRequestFragment");
            addFragment(PasskeyRequestFragment.newInstance(false, data, callback),
                    "PasskeyRequestFragment");
        }
    }


    /**
     * Always opens SelectFragment bound to the safety key messenger, whatever the data holds.
     */
    public final void observeSafetyKeyCreation(SafetyKeyCreationData data) {
        FidoLogger.info("Fido2Activity", "observeSafetyKeyCreation: trigger event");
        viewModel.setCallerPackage("SelectFragment");
        addFragment(SelectFragment.newMessengerInstance(viewModel.getSafetyKeyMessenger()), "SelectFragment");
    }

    public static void logSafetyKeyRequest(SafetyKeyRequestData data) {
        FidoLogger.info("Fido2Activity", "observeSafetyKeyRequest: trigger event");
    }

    public final void observeBiometricsRecord(BiometricData data) {
        FidoLogger.info("Fido2Activity", "observeBiometricsRecord: trigger event");
        RecordBiometricsFragment fragment = RecordBiometricsFragment.newInstance(
                viewModel.getBiometricsRecordMessenger(), data.getMatcherType());
        addFragment(fragment, "RecordBiometricsFragment");
    }

    /**
     * Title choice: the generic biometric string by default, the fingerprint string when the
     * matcher is enabled, and the face string when it is not enabled and no fingerprint hardware
     * is found.
     */
    public final void observeBiometricsMatch(BiometricData data) {
        FidoLogger.info("Fido2Activity", "observeBiometricsMatch: trigger event");
        AbstractMatcher matcher = data.getMatchInfo();
        Intent intent = new Intent(this, matcher.getMatcherClass());

        int resId = StringRes.passkey_biometric_verify;
        if (matcher.isEnabled()) {
            resId = StringRes.passkey_finger_verify;
        } else {
            if (!Fido2Utils.isFingerprintHardwareDetected(this)) {
                resId = StringRes.passkey_face_verify;
            }
        }
        String title = getString(resId);
        String message = data.getMessage();
        String subtitle;
        // Valid data shows the login account for SIGN and an empty subtitle otherwise. Invalid
        // data shows the user id followed by the safety verify text.
        if (data.getValid()) {
            subtitle = Operation.SIGN == data.getOperation()
                    ? getString(StringRes.passkey_login_account, data.getBioId()) : "";
        } else {
            // a non-empty value replaces the default title
            String customTitle = data.getCredentialId();
            if (!TextUtils.isEmpty(customTitle)) {
                title = customTitle;
            }
            subtitle = data.getUserId() + " " + getString(StringRes.safety_verify);
        }

        // For an account relying party, a SIGN whose detection carries a non-empty account
        // overrides the subtitle chosen above.
        if (AccountUtils.isAccountRp(this, data.getUserId())) {
            DetectionResponse response = data.getDetection();
            if (Operation.SIGN == data.getOperation() && !TextUtils.isEmpty(response.getAccount())) {
                subtitle = getString(StringRes.passkey_login_account, response.getAccount());
            }
        }
        // The hybrid path runs last, so it overrides every earlier title and subtitle choice and
        // also drops the transaction message.
        if (data.getHybrid()) {
            FidoLogger.info("Fido2Activity", "onBiometricView: isFastPay");
            if (Operation.REG == data.getOperation()) {
                title = getString(StringRes.fast_pay_title);
                subtitle = getString(StringRes.fast_pay_subtitle);
            } else {
                title = getString(StringRes.fast_pay_title);
                subtitle = getString(StringRes.touch_fingerprint_sensor);
            }
            message = null;
        }

        // Enums are sent as ordinals, so the receiving activity must map them back with the same
        // constant order.
        intent.putExtra("operation", data.getOperation().ordinal());
        intent.putExtra("fidoSdkVersion", data.getVersion());
        intent.putExtra("isFastPay", data.getHybrid());

        intent.putExtra("matcherType", data.getMatcherType().ordinal());
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("finalChallenge", data.getUvt());
        intent.putExtra("transactionText", message);
        intent.putExtra("callback", viewModel.getBiometricsMatchMessenger());

        startActivity(intent);
    }

    /**
     * The transport set is not read here; showTransportFragment queries the view model directly.
     */
    public final void onExternalViewChanged(Set transports) {
        FidoLogger.info("Fido2Activity", "external view changed");
        showTransportFragment();
    }

    // 弹出开启codebook云服务对话框
    public final void showCodebookCloudDialog(@NonNull Intent data) {
        int status = CodeBookServiceProxy.getInstance(getApplicationContext()).getCloudSyncStatus();
        FidoLogger.info("Fido2Activity", "showCodebookCloudDialog status=" + status);
        if (status == 1 || status == 2) {
            TaskExecutor.getInstance().postToMain(() -> CodeBookDialogFragment.newInstance(data, null, status, false)
                    .show(getSupportFragmentManager(), "CodeBookDialogFragment"));
        } else {
            viewModel.postValue(viewModel.getCompletedEvent(), data);
        }
    }


    /**
     * Priority order: HYBRID or CABLE always wins with the QR screen. Otherwise a lone BLE, NFC or
     * USB transport opens its own screen, and anything else opens the selector. The NFC and USB
     * branches leave the caller package unchanged, so the current tag keeps its earlier value.
     */
    public final void showTransportFragment() {
        // QR Code prior
        if (viewModel.supportsTransport(AuthenticatorTransport.HYBRID)
                || viewModel.supportsTransport(AuthenticatorTransport.CABLE)) {
            viewModel.setCallerPackage("QRCodeFragment");
            showQrCodeFragment();
            return;
        }

        // a single available transport opens its own fragment
        if (viewModel.isOnlyTransport(AuthenticatorTransport.BLE)) {
            switchBleFragment();
        } else if (viewModel.isOnlyTransport(AuthenticatorTransport.NFC)) {
            Fragment fragment = new NfcFragment();
            addFragment(fragment, "NfcFragment");
        } else if (viewModel.isOnlyTransport(AuthenticatorTransport.USB)) {
            Fragment fragment = new UsbFragment();
            addFragment(fragment, "UsbFragment");
        }
        // add select fragment with operation
        else {
            viewModel.setCallerPackage("SelectFragment");
            switchSelectFragment();
        }
    }

    /**
     * Both branches first pop back to SelectFragment; the BLE cache must exist and be non-empty to
     * choose the cached-device screen over a fresh scan.
     */
    public void switchBleFragment() {
        FidoLogger.info("Fido2Activity", "switchBleFragment");
        //check ble cache
        if (Fido2Cache.hasCache(this) && !TextUtils.isEmpty(Fido2Cache.getCache(this))) {
            popToSelectFragment();
            BleCachedFragment bleCachedFragment = new BleCachedFragment();
            addFragment(bleCachedFragment, "BleCachedFragment");
        } else {
            popToSelectFragment();
            BleScanFragment bleScanFragment = new BleScanFragment();
            addFragment(bleScanFragment, "BleScanFragment");
        }
    }

    /**
     * On a tablet whose client is done, the QR screen is a dialog shown over the activity rather
     * than a fragment added with addFragment.
     */
    public void showQrCodeFragment() {
        if (UiUtils.tablet && viewModel.isClientDone()) {
            QrCodePadFragment qrCodePadFragment = new QrCodePadFragment();
            qrCodePadFragment.show(getSupportFragmentManager(), "QRCodeFragment");
        } else {
            Fragment fragment = new QrCodeFragment();
            addFragment(fragment, "QRCodeFragment");
        }
    }

    /**
     * PROVIDER requests fix the selector's operation from the options type: creation options mean
     * REG, and anything else means SIGN.
     */
    public void switchSelectFragment() {
        if (viewModel.getClient().getRequestSource() == RequestSource.PROVIDER) {
            if (viewModel.getClient().getRequestOptions() instanceof PublicKeyCredentialCreationOptions) {
                addFragment(SelectFragment.newOperationInstance(QrContents.Operation.REG), "SelectFragment");
            } else {
                addFragment(SelectFragment.newOperationInstance(QrContents.Operation.SIGN), "SelectFragment");
            }
        } else {
            addFragment(new SelectFragment(), "SelectFragment");
        }
    }

    /**
     * Both branches pop back to the SelectFragment entry, since the else branch only runs when the
     * current tag already equals it.
     */
    public void popToSelectFragment() {
        if (!"SelectFragment".equals(getCurrentTag())) {
            popBackStackTo("SelectFragment");
        } else {  // clear the fragments stack to the desired tag
            popBackStackTo(getCurrentTag());
        }
    }

    /**
     * 监听返回键, 不需要实现默认相关功能
     */
    @Override
    public void onBackPressed() {
        // Not calling super means the back key neither finishes the activity nor pops fragments.
        FidoLogger.info("Fido2Activity", "onBackPressed:" + this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FidoLogger.info("Fido2Activity", "onCreate:" + this + " version=2.3.7");

        Intent intent = getIntent();
        // On recreation, the request intent comes from the copy stored by onSaveInstanceState
        // rather than from getIntent.
        if (savedInstanceState != null) {
            intent = savedInstanceState.getParcelable("saved_intent");
            FidoLogger.info("Fido2Activity", "saved intent:" + intent.toString());
        }

        this.viewModel = new ViewModelProvider(this).get(Fido2ActivityViewModel.class);

        // isRetained is true when the view model already holds a client, meaning the view model
        // survived recreation.
        boolean isRetained = viewModel.getClient() != null;
        FidoLogger.info("Fido2Activity", "view model is created:" + isRetained);
        // Passing null when nothing was retained keeps the superclass from restoring fragments
        // that would have no client behind them.
        super.onCreate(!isRetained ? null : savedInstanceState);

        setContentView(LayoutRes.fido);

        // observe all events
        observeAllEvents();
        // create fido client in view model
        if (!isRetained) {
            // The client is built only once per view model, from the calling package and the
            // request intent.
            viewModel.initClient(getCallingPackage(), intent);
        }
        // register launcher
        viewModel.registerResultLauncher(this);
        // client observe
        if (!isRetained) {
            // The client listener is attached only with a new client, so a retained one is not
            // registered twice.
            viewModel.setClientListener();
        }
    }

    @Override
    public void onDestroy() {
        FidoLogger.info("Fido2Activity", "onDestroy:" + this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        FidoLogger.warn("Fido2Activity", "onNewIntent:" + this);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        FidoLogger.info("Fido2Activity", "onPause:" + this);
        super.onPause();
    }

    @Override
    public void onResume() {
        FidoLogger.info("Fido2Activity", "onResume:" + this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the request intent so onCreate can rebuild the request after the activity is
        // recreated.
        outState.putParcelable("saved_intent", viewModel.getRequestIntent());
        super.onSaveInstanceState(outState);
    }
}
