/*
 * Reports a PIN connection failure with cancel and retry buttons. Each button dismisses the dialog
 * and posts to the prepare-loading event of the activity-scoped Fido2ActivityViewModel: false for
 * cancel and true for retry.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import app.util.FidoLogger;

import resources.StringRes;

import widget.AlertDialogBuilder;

public class PinErrorDialogFragment extends BaseDialogFragment {
    private static final String TAG = "PinErrorDialogFragment";
    public Fido2ActivityViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-scoped, so the value is posted on the instance shared with the host activity.
        viewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        return new AlertDialogBuilder(requireActivity())
                .setTitleRes(StringRes.pin_connect_fail_title)
                .setNegativeButton(StringRes.cancel, (dialogInterface, i) -> onCancelClicked(dialogInterface, i))
                .setPositiveButton(StringRes.retry, (dialogInterface, i) -> onRetryClicked(dialogInterface, i))
                .create();
    }

    private void onCancelClicked(DialogInterface dialogInterface, int i) {
        dismiss();
        // This Boolean is the only thing that tells observers which button was pressed: false
        // here, true in onRetryClicked.
        viewModel.postValue(viewModel.getPrepareLoadingEvent(), false);
    }

    private void onRetryClicked(@NonNull DialogInterface dialog, int i) {
        dismiss();
        viewModel.postValue(viewModel.getPrepareLoadingEvent(), true);
    }
}
