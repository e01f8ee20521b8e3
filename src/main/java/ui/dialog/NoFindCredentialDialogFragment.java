/*
 * Tells the user no passkey was found for the calling app and hands the pending result back when
 * the dialog is closed. newInstance packs an optional Intent, an optional result byte and the
 * fromQRActivity flag into the arguments. onCreate moves them into a fragment-scoped
 * ByteIntentResult and uses the flag to fetch either the AuthenticatorActivityViewModel or the
 * Fido2ActivityViewModel from the activity. Closing dismisses the dialog and then posts the byte
 * or the Intent to that view model's completed event.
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

import app.state.ByteIntentResult;

import app.util.FidoLogger;

import resources.StringRes;

import widget.AlertDialogBuilder;

public class NoFindCredentialDialogFragment extends BaseDialogFragment {
    private static final String TAG = "NoFindCredentialDialogFragment";
    public ByteIntentResult findViewModel;
    public ActivityViewModel activityViewModel;

    public static NoFindCredentialDialogFragment newInstance(Intent data, Byte resultCode, boolean fromQrActivity) {
        NoFindCredentialDialogFragment fragment = new NoFindCredentialDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromQRActivity", fromQrActivity);
        // Null values are left out, so onCreate reads the Intent back as null and the byte as 0.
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
        findViewModel = new ViewModelProvider(this).get(ByteIntentResult.class);
        if (getArguments() != null) {
            // The fromQRActivity flag is kept as the holder's success flag, and every later branch
            // in this class reads it from there.
            findViewModel.setSuccess(getArguments().getBoolean("fromQRActivity"));
            findViewModel.setData(getArguments().getParcelable("intent_resp"));
            findViewModel.setResultCode(getArguments().getByte("byte_resp"));
        }

        if (findViewModel.isSuccess()) {
            activityViewModel = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
        } else {
            activityViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        // onCreate runs before onCreateDialog, so activityViewModel is already set. The API
        // client's caller package name fills the message placeholder.
        Object[] args = {activityViewModel.getApiClient().getCallerPackageName()};
        return new AlertDialogBuilder(requireActivity())
                .setTitleRes(StringRes.passkey_not_found_title)
                .setMessage(this.getString(StringRes.passkey_not_found_hint, args))
                .setPositiveButton(StringRes.close, (dialogInterface, i) -> this.onCloseClicked(dialogInterface, i))
                .create();
    }

    private void sendSelection() {
        // The casts hold only because onCreate fetched the view model type that matches this same
        // flag. The authenticator path posts the byte, and the FIDO2 path posts the Intent, which
        // may be null.
        if (findViewModel.isSuccess()) {
            Byte resultCode = findViewModel.getResultCode();
            ((AuthenticatorActivityViewModel) activityViewModel).postValue(((AuthenticatorActivityViewModel) activityViewModel).getCompletedEvent(), resultCode);
        } else {
            Intent data = findViewModel.getData();
            ((Fido2ActivityViewModel) activityViewModel).postValue(((Fido2ActivityViewModel) activityViewModel).getCompletedEvent(), data);
        }
    }

    private void onCloseClicked(DialogInterface dialogInterface, int i) {
        // Dismissing before posting means the dialog is already closing when the host reacts to
        // the completed event.
        this.dismiss();
        this.sendSelection();
    }
}
