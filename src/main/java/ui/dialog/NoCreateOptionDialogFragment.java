/*
 * Tells the user no create option is available and, on close, posts a stored result byte to the
 * completed event of the activity-scoped AuthenticatorActivityViewModel. The byte travels from
 * newInstance through the arguments into a fragment-scoped ByteHolder in onCreate. reportSelection
 * reads it back after the dialog is dismissed.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import widget.AlertDialogBuilder;

import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;

import app.state.ByteHolder;

import app.util.FidoLogger;

import resources.StringRes;

public class NoCreateOptionDialogFragment extends BaseDialogFragment {
    private static final String TAG = "NoCreateOptionDialogFragment";
    public ByteHolder createViewModel;
    public AuthenticatorActivityViewModel passkeyViewModel;

    public static NoCreateOptionDialogFragment newInstance(Byte resultCode) {
        NoCreateOptionDialogFragment fragment = new NoCreateOptionDialogFragment();
        Bundle args = new Bundle();
        // A null result code is left out of the arguments, so onCreate reads 0 from
        // Bundle.getByte, and that 0 is what gets posted.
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
        passkeyViewModel = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
        // The holder is fragment-scoped so the byte survives configuration changes, while the
        // passkey view model is shared with the activity.
        createViewModel = new ViewModelProvider(this).get(ByteHolder.class);
        if (getArguments() != null) {
            createViewModel.setValue(getArguments().getByte("byte_resp"));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        return (new AlertDialogBuilder(this.requireActivity())).setTitleRes(StringRes.passkey_title_create).setMessage(this.getString(StringRes.no_create_option)).setPositiveButton(StringRes.close, (dialogInterface, i) -> this.onCloseClicked(dialogInterface, i)).create();
    }

    private void onCloseClicked(DialogInterface dialogInterface, int i) {
        this.dismiss();
        this.reportSelection();
    }

    private void reportSelection() {
        // Posts whatever the holder contains; following the example above, newInstance(null) leads
        // to a completed event carrying 0.
        this.passkeyViewModel.postValue(this.passkeyViewModel.getCompletedEvent(), this.createViewModel.getValue());
    }
}
