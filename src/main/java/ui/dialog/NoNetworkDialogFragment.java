/*
 * Warns that there is no network connection and offers either cancel or a jump to the system
 * settings screen. Both buttons release the activity-scoped AuthenticatorActivityViewModel, but
 * only cancel dismisses the dialog itself.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import widget.AlertDialogBuilder;

import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;

import app.util.FidoLogger;

import resources.StringRes;

public class NoNetworkDialogFragment extends BaseDialogFragment {
    private static final String TAG = "NoNetworkDialogFragment";
    public AuthenticatorActivityViewModel passkeyViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        // Fetched from the activity, so release acts on the view model instance shared with the
        // host.
        passkeyViewModel = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        return new AlertDialogBuilder(requireActivity())
                .setTitleRes(StringRes.no_connect)
                .setMessage(this.getString(StringRes.check_connect))
                .setNegativeButton(StringRes.cancel, (dialogInterface, i) -> this.onCancelClicked(dialogInterface, i))
                .setPositiveButton(StringRes.setting, (dialogInterface, i) -> this.onSettingsClicked(dialogInterface, i))
                .create();
    }

    private void onCancelClicked(DialogInterface dialogInterface, int i) {
        this.dismiss();
        // Releasing follows the dismissal, and no result byte or Intent is posted on this path.
        this.passkeyViewModel.release();
    }

    public final void onSettingsClicked(DialogInterface dialogInterface, int i) {
        // Settings.ACTION_SETTINGS opens the top-level system settings, and the view model is
        // released right after the launch rather than when the user returns.
        this.startActivity(new Intent(Settings.ACTION_SETTINGS));
        this.passkeyViewModel.release();
    }
}
