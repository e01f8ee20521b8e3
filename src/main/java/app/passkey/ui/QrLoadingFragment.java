/*
 * Shows a waiting dialog while a hybrid QR operation proceeds. newInstance packs the operation and
 * a scanned flag into arguments. onCreate copies them into a fragment-scoped QrOperationViewModel
 * and picks the activity view model that the flag selects. onCreateView builds and shows the
 * dialog, whose cancel button releases that activity view model, and onDestroyView dismisses it.
 */
package app.passkey.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.lifecycle.ViewModelProvider;

import widget.AlertDialogBuilder;

import app.display.NightModeUtils;

import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.ui.model.ActivityViewModel;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;
import com.oplus.anim.EffectiveAnimationView;

import app.passkey.viewmodel.QrOperationViewModel;

import resources.IdRes;
import resources.ImageRes;
import resources.LayoutRes;
import resources.StringRes;

import app.util.FidoLogger;

public class QrLoadingFragment extends BaseFragment {

    public AlertDialog dialog;
    /**
     * Typed as ActivityViewModel so it can hold either an AuthenticatorActivityViewModel or a
     * Fido2ActivityViewModel. Only release is called on it.
     */
    public ActivityViewModel activityViewModel;
    public QrOperationViewModel loadingViewModel;

    private void dismissDialog() {
        AppCompatDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Any earlier dialog is dismissed first. The progress animation depends on night mode. The
     * title is create for REG, and login for any other operation, including null.
     */
    private void showLoadingDialog() {
        dismissDialog();
        View loadingView = getLayoutInflater().inflate(LayoutRes.coui_panel_qrcode_dialog_loading,
                null);
        EffectiveAnimationView progressBar = loadingView.findViewById(IdRes.progress);
        if (progressBar != null) {
            if (NightModeUtils.isNightMode(requireActivity())) {
                progressBar.setAnimation(ImageRes.loading_dark);
            } else {
                progressBar.setAnimation(ImageRes.loading);
            }
        }
        progressBar.playAnimation();

        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(requireActivity());
        QrContents.Operation operation = loadingViewModel.getOperation();
        if (QrContents.Operation.REG == operation) {
            dialogBuilder.setDialogTitle(StringRes.passkey_title_create);
        } else {
            dialogBuilder.setDialogTitle(StringRes.passkey_title_login);
        }
        dialogBuilder.setView(loadingView);
        // Cancel is wired through the builder here. In QrCodeFragment it is set on the button
        // after show instead.
        dialogBuilder.setNegativeButton(StringRes.cancel, this::onCancelClicked);
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();
        // updateViewAfterShown is called only after show, matching QrCodeFragment.
        dialogBuilder.updateViewAfterShown();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        FidoLogger.info("QRLoadingFragment", "onClick: cancel");
        activityViewModel.release();
    }

    /**
     * The flag is stored under the key "fromQRActivity". true later selects
     * AuthenticatorActivityViewModel and false selects Fido2ActivityViewModel; QrCodeFragment
     * passes false.
     */
    public static QrLoadingFragment newInstance(QrContents.Operation operation, boolean fromQrActivity) {
        Bundle args = new Bundle();
        args.putSerializable("operation", operation);
        args.putBoolean("fromQRActivity", fromQrActivity);
        QrLoadingFragment fragment = new QrLoadingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info("QRLoadingFragment", "onCreate");
        loadingViewModel = new ViewModelProvider(this)
                .get(QrOperationViewModel.class);
        // Arguments survive recreation, so they are copied into the view model on every onCreate.
        if (getArguments() != null) {
            QrContents.Operation operation = (QrContents.Operation) getArguments().getSerializable("operation");
            FidoLogger.info("QRLoadingFragment", "onCreateView get operation type: " + operation);
            loadingViewModel.setOperation(operation);
            loadingViewModel.setScanned(getArguments().getBoolean("fromQRActivity"));
        }
        // The flag is read back from the view model rather than the arguments. Without arguments,
        // the view model's existing value decides.
        if (loadingViewModel.isScanned()) {
            activityViewModel = new ViewModelProvider(requireActivity())
                    .get(AuthenticatorActivityViewModel.class);
        } else {
            activityViewModel = new ViewModelProvider(requireActivity())
                    .get(Fido2ActivityViewModel.class);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FidoLogger.info("QRLoadingFragment", "onCreateView");
        View v = inflater.inflate(LayoutRes.fido, container, false);
        // The dialog is rebuilt on each view creation and dismissed in onDestroyView, so it lives
        // as long as the view does.
        showLoadingDialog();
        return v;
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info("QRLoadingFragment", "onDestroyView");
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        FidoLogger.info("QRLoadingFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info("QRLoadingFragment", "onResume");
    }
}
