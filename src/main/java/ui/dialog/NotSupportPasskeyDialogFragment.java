/*
 * Tells the user passkeys are not supported and shows the passkey_qr_create text as the message.
 * When closed, it releases the activity-scoped AuthenticatorActivityViewModel.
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

import app.util.FidoLogger;

import resources.StringRes;

public class NotSupportPasskeyDialogFragment extends BaseDialogFragment{
    private static final String TAG = "NotSupportPasskeyDialogFragment";
    public AuthenticatorActivityViewModel passkeyViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        // Taken from the activity, so the release in onCloseClicked reaches the instance the host
        // shares.
        this.passkeyViewModel = new ViewModelProvider(this.requireActivity()).get(AuthenticatorActivityViewModel.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog( @Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        return (new AlertDialogBuilder(this.requireActivity())).setTitleRes(StringRes.passkey_not_support).setMessage(this.getString(StringRes.passkey_qr_create)).setPositiveButton(StringRes.close, (dialogInterface, i) -> this.onCloseClicked(dialogInterface, i)).create();
    }

    private void onCloseClicked(DialogInterface dialogInterface, int i) {
        this.dismiss();
        // Closing releases the shared view model without posting a completed event, so no result
        // byte reaches the host from this dialog.
        this.passkeyViewModel.release();
    }
}
