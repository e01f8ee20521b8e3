package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import app.util.FidoLogger;

import resources.StringRes;

import ui.dialog.BaseDialogFragment;

import widget.AlertDialogBuilder;

/**
 * Shown when the security key has blocked its PIN after too many wrong tries. Closing it ends the
 * request through the activity's view model.
 */
public class PinBlockDialogFragment extends BaseDialogFragment {
    private static final String TAG = "PinBlockDialogFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        Fido2ActivityViewModel viewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        return new AlertDialogBuilder(requireActivity())
                .setTitleRes(StringRes.pin_connect_fail_title)
                .setMessage(StringRes.pin_too_many_mismatch)
                .setPositiveButton(StringRes.ok, (dialogInterface, i) -> {
                    dismiss();
                    viewModel.release();
                })
                .create();
    }
}
