/*
 * Reports a multi-user error in a dialog with one close button. onCreate copies the fromQRActivity
 * flag into a fragment-scoped BooleanHolder. It fetches the activity-scoped
 * AuthenticatorActivityViewModel when the flag is true, or the Fido2ActivityViewModel when it is
 * false. Closing dismisses the dialog and sends an abort status to whichever view model was
 * chosen.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.ui.model.ActivityViewModel;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import app.state.BooleanHolder;

import app.util.FidoLogger;

import resources.StringRes;

import widget.AlertDialogBuilder;

public class MultiUserDialogFragment extends BaseDialogFragment {
    private static final String TAG = "MultiUserDialogFragment";
    public BooleanHolder multiUserViewModel;
    public ActivityViewModel activityViewModel;

    public static MultiUserDialogFragment newInstance(boolean fromQrActivity) {
        MultiUserDialogFragment fragment = new MultiUserDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromQRActivity", fromQrActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the flag survives configuration changes; when there are no
        // arguments, the flag is not set here.
        multiUserViewModel = new ViewModelProvider(this).get(BooleanHolder.class);
        if (getArguments() != null) {
            multiUserViewModel.setEnabled(getArguments().getBoolean("fromQRActivity"));
        }
        if (multiUserViewModel.isEnabled()) {
            activityViewModel = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
        } else {
            activityViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        return new AlertDialogBuilder(requireActivity())
                .setTitleRes(StringRes.muti_exception)
                .setPositiveButton(StringRes.close, (dialogInterface, i) -> this.onCloseClicked(dialogInterface, i))
                .create();
    }

    private void onCloseClicked(DialogInterface dialogInterface, int i) {
        dismiss();
        // sendStatus is called through the ActivityViewModel type, so no cast is needed, and both
        // branches receive the same ABORT_ERR status.
        activityViewModel.sendStatus(ClientStatus.ABORT_ERR);
    }
}
