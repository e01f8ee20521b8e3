/*
 * Reports a QR connection failure and, on close, completes the pending request through the chosen
 * view model's client. newInstance stores an optional Intent, an optional result byte and the
 * fromQRActivity flag. onCreate copies them into a fragment-scoped IntentByteState and picks the
 * AuthenticatorActivityViewModel when the flag is true, or the Fido2ActivityViewModel when it is
 * false. Closing dismisses the dialog, then deliverResult calls notifyCompleted with either the
 * byte or the Intent.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.ui.model.ActivityViewModel;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import app.state.IntentByteState;

import app.util.FidoLogger;

import resources.StringRes;

import widget.AlertDialogBuilder;

public class QrConnFailDialogFragment extends BaseDialogFragment {
    private static final String TAG = "QrConnFailDialogFragment";
    public ActivityViewModel activityViewModel;
    public IntentByteState qrViewModel;

    public static QrConnFailDialogFragment newInstance(Intent data, Byte resultCode, boolean fromQrActivity) {
        QrConnFailDialogFragment fragment = new QrConnFailDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromQRActivity", fromQrActivity);
        // Null values are omitted, so onCreate reads the Intent back as null and the byte as 0.
        if (data != null) {
            args.putParcelable("intent_resp", data);
        }
        if (resultCode != null) {
            args.putByte("byte_resp", resultCode);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        this.qrViewModel = new ViewModelProvider(this).get(IntentByteState.class);
        if (this.getArguments() != null) {
            this.qrViewModel.setSuccess(this.getArguments().getBoolean("fromQRActivity"));
            this.qrViewModel.setData(this.getArguments().getParcelable("intent_resp"));
            this.qrViewModel.setResultCode(this.getArguments().getByte("byte_resp"));
        }

        // The fromQRActivity flag, stored as the success flag, must pick the same type that
        // deliverResult later casts to.
        if (qrViewModel.isSuccess()) {
            activityViewModel = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
        } else {
            activityViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        return new AlertDialogBuilder(requireContext())
                .setTitleRes(StringRes.connect_fail)
                .setMessage(this.getString(StringRes.connect_hint))
                .setPositiveButton(StringRes.close, (dialogInterface, i) -> this.onCloseClicked(dialogInterface, i)).create();
    }

    private void deliverResult() {
        // Unlike a post to a completed event, this calls the client's notifyCompleted directly; a
        // missing byte arrives as 0, and a missing Intent arrives as null.
        if (qrViewModel.isSuccess()) {
            Byte resultCode= qrViewModel.getResultCode();
            ((AuthenticatorActivityViewModel)activityViewModel).getClient().notifyCompleted(resultCode);
        } else {
            Intent resultIntent = qrViewModel.getData();
            ((Fido2ActivityViewModel)activityViewModel).getClient().notifyCompleted(resultIntent);
        }
    }

    private void onCloseClicked(DialogInterface dialogInterface, int i) {
        // Dismissed first, so the dialog is already closing before the client is told that the
        // request has completed.
        dismiss();
        deliverResult();
    }
}
