/*
 * Shows a caller-supplied detection message as the title of a dialog with a single close button.
 * onCreate copies the fromQRActivity flag and the message into a fragment-scoped StringState, then
 * uses the flag to fetch either the AuthenticatorActivityViewModel or the Fido2ActivityViewModel
 * from the activity. Closing dismisses the dialog and, only on the authenticator path, posts a
 * fixed completion byte.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.ui.model.ActivityViewModel;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import app.state.StringState;

import app.util.FidoLogger;

import resources.StringRes;

import widget.AlertDialogBuilder;

public class DetectionDialogFragment extends BaseDialogFragment {
    private static final String TAG = "DetectionDialogFragment";
    public StringState detectionViewModel;
    public ActivityViewModel activityViewModel;

    public static DetectionDialogFragment newInstance(boolean fromQrActivity, String message) {
        DetectionDialogFragment fragment = new DetectionDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromQRActivity", fromQrActivity);
        args.putString("detectionMsg", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        detectionViewModel = new ViewModelProvider(this).get(StringState.class);
        if (getArguments() != null) {
            // The fromQRActivity flag is kept as the holder's enabled flag, and reportCancel reads
            // it again to decide whether to post.
            detectionViewModel.setEnabled(getArguments().getBoolean("fromQRActivity"));
            detectionViewModel.setText(getArguments().getString("detectionMsg"));
        }

        if (detectionViewModel.isEnabled()) {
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
                .setTitle(detectionViewModel.getText())
                .setPositiveButton(StringRes.close, (dialogInterface, i) -> this.onCloseClicked(dialogInterface, i)).create();
    }


    private void reportCancel() {
        // When the flag is false nothing is posted, so the FIDO2 view model fetched in onCreate
        // receives nothing from this dialog.
        if (detectionViewModel.isEnabled()) {
            ((AuthenticatorActivityViewModel) activityViewModel).postValue(((AuthenticatorActivityViewModel) activityViewModel).getCompletedEvent(), (byte) 127);
        }
    }

    private void onCloseClicked(DialogInterface dialogInterface, int i) {
        dismiss();
        reportCancel();
    }
}
