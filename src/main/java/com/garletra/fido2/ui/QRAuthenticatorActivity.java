/*
 * Drives the hybrid QR authenticator screen. It builds a client in a retained
 * AuthenticatorActivityViewModel from the launch Intent, then turns the view model's LiveData
 * events into fragments, dialogs or a matcher activity. The observers registered in
 * observeAllEvents send each event to a show or on method. Choices the user makes go back to the
 * client through messengers held by the view model. A loading fragment tagged "QRLoadingFragment"
 * is removed when any later stage appears. onFido2Response ends the flow, using the view model's
 * ready and loading flags so that each follow-up screen is considered once before the activity
 * finishes.
 */
package com.garletra.fido2.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.ViewModelProvider;

import app.account.AccountUtils;

import base.BaseActivity;

import com.garletra.fido2.client.Fido2QRAuthenticatorClient;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.PasskeyResult;
import com.garletra.fido2.passkey.CodeBookServiceProxy;
import com.garletra.fido2.passkey.hand.DetectionResponse;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;

import ui.dialog.CodeBookDialogFragment;
import ui.dialog.DetectionDialogFragment;
import ui.dialog.MultiUserDialogFragment;
import ui.dialog.NoCreateOptionDialogFragment;
import ui.dialog.NoFindCredentialDialogFragment;
import ui.dialog.NoNetworkDialogFragment;
import ui.dialog.NotSupportPasskeyDialogFragment;
import ui.dialog.PermissionDialog;
import ui.dialog.QrConnFailDialogFragment;

import fido.FidoUtil;
import fido.PermissionManager;
import fido.TaskExecutor;

import app.passkey.ui.PasskeyCreationFragment;
import app.passkey.ui.PasskeyRequestFragment;
import app.passkey.ui.ProtectFragment;
import app.passkey.ui.QrLoadingFragment;
import app.passkey.ui.RecordBiometricsFragment;

import java.util.List;

import app.matcher.AbstractMatcher;

import resources.LayoutRes;
import resources.StringRes;

import app.fido2.ActivityStack;

import app.util.Fido2Utils;
import app.util.FidoLogger;

public class QRAuthenticatorActivity extends BaseActivity {

    private static final String TAG = "QRAuthenticatorActivity";

    public AuthenticatorActivityViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreate:" + this + " version=2.3.7");
        Intent intent = getIntent();
        // After the activity is recreated, the Intent saved in onSaveInstanceState replaces the
        // launch Intent.
        if (savedInstanceState != null) {
            intent = savedInstanceState.getParcelable("saved_intent");
            FidoLogger.info(TAG, "saved intent:" + intent.toString());
        }
        viewModel = new ViewModelProvider(this).get(AuthenticatorActivityViewModel.class);
        // A non-null client means the view model outlived the previous activity instance, for
        // example after a configuration change. A null client means a fresh start or a lost
        // process.
        boolean isInit = viewModel.getClient() != null;
        FidoLogger.info(TAG, "view model is created:" + isInit);
        // Saved state is only restored when the view model survived
        if (!isInit) savedInstanceState = null;
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.fido);
        // Observers are registered on every creation, because the previous instance's observers
        // ended with its lifecycle.
        observeAllEvents();
        // The client is built only once per view model. A non-QR intent finishes the activity
        // before registerResultLauncher and setClientListener run.
        if (!isInit) {
            viewModel.initClient(this, intent);
            if (!viewModel.getClient().isQrSupported()) {
                FidoLogger.error(TAG, ("Not a hybrid QR code, finish"));
                finish();
                return;
            }
        }
        // Runs on every creation of the activity, while initClient and setClientListener run only
        // when the client was just built.
        viewModel.registerResultLauncher(this);
        if (!isInit) viewModel.setClientListener();
    }

    @Override
    public void onNewIntent(Intent intent) {
        FidoLogger.info(TAG, "onNewIntent:" + this);
        super.onNewIntent(intent);
        viewModel = new ViewModelProvider(this).get(AuthenticatorActivityViewModel.class);
        boolean isInit = viewModel.getClient() != null;
        FidoLogger.info(TAG, "view model is created:" + isInit);
        // On a new Intent, the old client and its result holder are released and every activity in
        // ActivityStack is finished. Only then is a client built from the new Intent, so two flows
        // never run side by side.
        if (isInit) {
            viewModel.getClient().release();
            viewModel.getClient().getResultHolder().release();
            ActivityStack.getInstance().finishAll();
        }
        viewModel.initClient(this, intent);
        if (!viewModel.getClient().isQrSupported()) {
            FidoLogger.error(TAG, ("Not a hybrid QR code, finish"));
            finish();
            return;
        }
        // The same activity instance is reused here, so registerResultLauncher from onCreate is
        // not repeated.
        viewModel.setClientListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the view model's request Intent so onCreate can rebuild the client from it if the
        // view model is lost.
        outState.putParcelable("saved_intent", viewModel.getRequestIntent());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key only logs and does not close the screen.
        FidoLogger.info(TAG, "onBackPressed:" + this);
    }

    @Override
    public void onResume() {
        FidoLogger.info(TAG, "onResume:" + this);
        super.onResume();
    }

    @Override
    public void onPause() {
        FidoLogger.info(TAG, "onPause:" + this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        FidoLogger.info(TAG, "onDestroy:" + this);
        super.onDestroy();
    }

    private void observeAllEvents() {
        FidoLogger.info(TAG, "observeAllEvents");
        observeFido2Response();
        observeHybridErrors();
        observePermissions();
        observeQrOperation();
        observeReadyState();
        observePasskeyCreation();
        observePasskeyRequest();
        observeBiometricsRecord();
        observeBiometricsMatch();
    }

    public final void observeReadyState() {
        // The readiness value is ignored; any event only removes the loading fragment.
        viewModel.getCloseLoadingEvent2().observe(this, ready -> onReadyChanged((Boolean) ready));
    }

    private void observePasskeyCreation() {
        viewModel.getPasskeyCreationEvent().observe(this, data -> showPasskeyCreation((PasskeyCreationData) data));
    }

    private void observePasskeyRequest() {
        viewModel.getPasskeyRequestEvent().observe(this, data -> showPasskeyRequest((PasskeyRequestData) data));
    }

    private void observeBiometricsRecord() {
        viewModel.getBiometricsRecordEvent().observe(this, data -> showBiometricsRecord((BiometricData) data));
    }

    private void observeBiometricsMatch() {
        viewModel.getBiometricsMatchEvent().observe(this, data -> showBiometricsMatch((BiometricData) data));
    }

    public final void showPasskeyCreation(PasskeyCreationData data) {
        FidoLogger.info(TAG, "observePasskeyCreation: trigger event");
        showFragment(PasskeyCreationFragment.newCreationInstance(true, data, viewModel.getPasskeyCreationMessenger()), "PasskeyCreationFragment");
        removeFragment("QRLoadingFragment");
    }

    public final void showPasskeyRequest(PasskeyRequestData data) {
        FidoLogger.info(TAG, "observePasskeyRequest: trigger event");
        // For an RP that AccountUtils matches and a detection that is not safe, no UI is shown and
        // the request is cancelled. The detection message is stored as the caller package, which
        // makes hasDetection true so that onFido2Response shows DetectionDialogFragment.
        if (AccountUtils.isAccountRp(this, data.getRpId()) && !data.getDetection().isSafe()) {
            viewModel.setCallerPackage(data.getDetection().getMessage());
            viewModel.getPasskeyRequestMessenger().sendResult(new PasskeyResult(PasskeyResult.RESULT.CANCEL));
        } else {
            showFragment(PasskeyRequestFragment.newInstance(true, data, viewModel.getPasskeyRequestMessenger()), "PasskeyRequestFragment");
            removeFragment("QRLoadingFragment");
        }
    }

    public final void showBiometricsRecord(BiometricData data) {
        FidoLogger.info(TAG, "observeBiometricsRecord: trigger event");
        showFragment(RecordBiometricsFragment.newInstance(viewModel.getBiometricsRecordMessenger(), data.getMatcherType()), "RecordBiometricsFragment");
        removeFragment("QRLoadingFragment");
    }

    public final void showBiometricsMatch(BiometricData data) {
        FidoLogger.info(TAG, "observeBiometricsMatch: trigger event");
        AbstractMatcher matcher = data.getMatchInfo();
        // Starts the matcher's activity. Its result comes back through the biometrics-match
        // messenger passed as "callback".
        Intent intent = new Intent(this, matcher.getMatcherClass());
        String tip = getString(StringRes.passkey_biometric_verify);
        // Picks the tip: an enabled matcher gets the fingerprint text, otherwise a device with no
        // fingerprint hardware gets the face text, and anything else keeps the generic biometric
        // text.
        if (matcher.isEnabled())
            tip = getString(StringRes.passkey_finger_verify);
        else if (!Fido2Utils.isFingerprintHardwareDetected(this))
            tip = getString(StringRes.passkey_face_verify);
        String title = tip;
        String text = "";
        // Invalid data: the title becomes the credential id unless that is empty, and the subtitle
        // is the user id followed by the safety text. Valid sign data: the subtitle names the bio
        // id. For valid registration data the title stays the tip and the subtitle stays "".
        if (!data.getValid()) {
            title = TextUtils.isEmpty(data.getCredentialId()) ? title : data.getCredentialId();
            text = data.getUserId() + " " + getString(StringRes.safety_verify);
        } else if (Operation.SIGN == data.getOperation()) {
            text = getString(StringRes.passkey_login_account, data.getBioId());
        }
        // For a matched account RP, a non-empty detection account replaces the subtitle on sign,
        // even after the invalid branch above.
        if (AccountUtils.isAccountRp(this, data.getUserId())) {
            DetectionResponse detection = data.getDetection();
            if (Operation.SIGN == data.getOperation() && !TextUtils.isEmpty(detection.getAccount()))
                text = getString(StringRes.passkey_login_account, detection.getAccount());
        }
        // The matcher type is sent as its ordinal, so the receiving activity must map it back
        // using the same enum order.
        intent.putExtra("matcherType", data.getMatcherType().ordinal());
        intent.putExtra("title", title);
        intent.putExtra("subtitle", text);
        intent.putExtra("finalChallenge", data.getUvt());
        intent.putExtra("transactionText", data.getMessage());
        intent.putExtra("callback", viewModel.getBiometricsMatchMessenger());
        startActivity(intent);
    }

    public final void observeQrOperation() {
        viewModel.getPrepareLoadingEvent2().observe(this, operation -> handleQrOperation((QrContents.Operation) operation));

    }

    public final void observePermissions() {
        // The permission request and its outcome come through separate events. onPermissionResult
        // handles the outcome.
        viewModel.getBlePermissionRequestEvent().observe(this, permissions -> requestPermissions((String[]) permissions));
        viewModel.getHybridStatusEvent().observe(this, granted -> onPermissionResult((Boolean) granted));
    }

    public final void observeHybridErrors() {
        viewModel.getHybridErrorEvent().observe(this, status -> onHybridError((Fido2QRAuthenticatorClient.Status) status));
    }

    private void observeFido2Response() {
        viewModel.getCompletedEvent().observe(this, status -> onFido2Response((Byte) status));
    }

    public final void onReadyChanged(Boolean ready) {
        removeFragment("QRLoadingFragment");
    }

    public final void onFido2Response(Byte code) {
        FidoLogger.info(TAG, ("onObserveFido2Response: " + code));
        removeFragment("QRLoadingFragment");
        // The ready flag lets ProtectFragment be considered only on the first response, and the
        // loading flag lets at most one dialog follow. Example: a first code 0 during registration
        // on a device with a secure element shows ProtectFragment and returns. The next response
        // skips that check and goes on to the dialog checks.
        if (!viewModel.isReady()) {
            viewModel.setReady(true);
            if (shouldShowProtectFragment(code)) {
                showFragment(ProtectFragment.newInstance(null, code, viewModel.isSafetyKeyFinished(), false), "ProtectFragment");
                return;
            }
        }
        if (!viewModel.isLoading()) {
            viewModel.setLoading(true);
            if (shouldShowCodebookDialog(code)) {
                // The cloud sync status is read on the pool thread, away from the main thread.
                // showCodebookCloudDialog posts the dialog back to the main thread.
                TaskExecutor.getInstance().executeOnPool(() -> showCodebookCloudDialog(code));
                return;
            }
            // The dialog checks run in order and only the first match is shown. Each specific code
            // gets its own dialog, and the detection dialog comes last.
            if (isNoFindCredential(code)) {
                NoFindCredentialDialogFragment.newInstance(null, (byte) 46, true).show(getSupportFragmentManager(), "NoFindCredentialDialogFragment");
                return;
            }
            if (isNoCreateOption(code)) {
                NoCreateOptionDialogFragment.newInstance((byte) 126).show(getSupportFragmentManager(), "NoCreateOptionDialogFragment");
                return;
            }
            if (hasDetection()) {
                DetectionDialogFragment.newInstance(true, viewModel.getCallerPackage()).show(getSupportFragmentManager(), "DetectionDialogFragment");
                return;
            }
        }
        // Reached when no follow-up applies, or on any response that arrives after the loading
        // flag is already set.
        FidoLogger.info(TAG, "finish()");
        finish();
    }

    public final boolean hasDetection() {
        return viewModel.getCallerPackage() != null;
    }

    public final boolean isNoFindCredential(Byte code) {
        return code.byteValue() == 46;
    }

    public final boolean isNoCreateOption(Byte code) {
        return code.byteValue() == 126;
    }

    /**
     * All three must hold: a secure element is present, the code is 0 and the operation is
     * registration.
     */
    public final boolean shouldShowProtectFragment(Byte code) {
        if (!Fido2Utils.hasSecureElement(getApplicationContext())) return false;
        if (code.byteValue() != 0) return false;
        return viewModel.getPasskeyOperation() == Operation.REG;
    }

    public final boolean shouldShowCodebookDialog(Byte code) {
        // Needs a code of 0 and a known passkey operation; a null operation skips the codebook
        // step.
        return code.byteValue() == 0 && viewModel.getPasskeyOperation() != null;
    }

    public final void showCodebookCloudDialog(Byte code) {
        int status = CodeBookServiceProxy.getInstance(getApplicationContext()).getCloudSyncStatus();
        FidoLogger.info(TAG, ("showCodebookCloudDialog status=" + status));
        // For any status other than 1 or 2, the same code is posted to the completed event again.
        // The ready and loading flags are both set by then, so onFido2Response goes straight to
        // finish.
        if (status != 1 && status != 2) {
            viewModel.postValue(viewModel.getCompletedEvent(), code);
        } else {
            TaskExecutor.getInstance().postToMain(() -> CodeBookDialogFragment.newInstance(null, code, status, true)
                    .show(getSupportFragmentManager(), "CodeBookDialogFragment"));
        }
    }

    public final void onHybridError(Fido2QRAuthenticatorClient.Status status) {
        FidoLogger.info(TAG, ("onObserveHybridErrorEvent: " + status.name()));
        removeFragment("QRLoadingFragment");
        // NOT_SUPPORTED and ERROR_QR_CODE lead to the not-supported dialog. Every other status
        // leads to the connection-failure dialog.
        if (status == Fido2QRAuthenticatorClient.Status.NOT_SUPPORTED || status == Fido2QRAuthenticatorClient.Status.ERROR_QR_CODE)
            new NotSupportPasskeyDialogFragment().show(getSupportFragmentManager(), "NotSupportPasskeyDialogFragment");
        else
            QrConnFailDialogFragment.newInstance(null, (byte) 127, true).show(getSupportFragmentManager(), "QrConnFailDialogFragment");
    }

    public final void requestPermissions(String[] permissions) {
        viewModel.requestPermissions(permissions, new PermissionCallback(this));
    }

    public final void onPermissionResult(Boolean granted) {
        FidoLogger.info(TAG, "onPermissionGranted: " + granted);
        // A grant resumes the client listener; a denial releases the view model.
        if (granted) viewModel.setClientListener();
        else viewModel.release();
    }

    public final void handleQrOperation(QrContents.Operation operation) {
        Context context = getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // The flow needs a connected network. A current user id other than 0 gets
        // MultiUserDialogFragment, and only user 0 goes on to the loading fragment.
        if (network != null && network.isConnected()) {
            if (FidoUtil.getCurrentUserId() != 0) {
                MultiUserDialogFragment
                        .newInstance(false).show(getSupportFragmentManager(), "MultiUserDialogFragment");
            } else {
                showFragment(QrLoadingFragment.newInstance(operation, true), "QRLoadingFragment");
            }
        } else {
            showFragment(new NoNetworkDialogFragment(), "NoNetworkDialogFragment");
        }
    }

    /**
     * Holds the activity explicitly. A grant resumes the client listener through the view model,
     * and a denial shows PermissionDialog with the denied permissions.
     */
    public static class PermissionCallback implements PermissionManager.PermissionCallback {

        public final QRAuthenticatorActivity activity;

        public PermissionCallback(QRAuthenticatorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            FidoLogger.info(TAG, "onPermissionGranted");
            QRAuthenticatorActivity.getViewModel(activity).setClientListener();
        }

        @Override
        public void onDenied(List permissions) {
            FidoLogger.info(TAG, "onPermissionDenied");
            // The raw List is copied into a String array for the dialog, which assumes every
            // element is a String.
            PermissionDialog.newInstance((String[]) permissions.toArray(new String[0]), Boolean.TRUE, 0).show(activity.getSupportFragmentManager(), "PermissionDialogFragment");
        }
    }

    /**
     * Static accessor used by PermissionCallback to reach the activity's view model.
     */
    public static AuthenticatorActivityViewModel getViewModel(QRAuthenticatorActivity activity) {
        return activity.viewModel;
    }
}
