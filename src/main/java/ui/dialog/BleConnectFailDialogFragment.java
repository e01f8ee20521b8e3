/*
 * Shows a non-cancelable Bluetooth connection failure notice with one close button. The factory
 * stores an optional result Intent in the arguments. onCreate copies it into a fragment-scoped
 * IntentHolder and fetches the activity-scoped Fido2ActivityViewModel. Closing then either
 * completes the request with that Intent or, when there is none, releases the view model.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import app.state.IntentHolder;

import app.util.FidoLogger;

import resources.StringRes;

import widget.AlertDialogBuilder;

public class BleConnectFailDialogFragment extends BaseDialogFragment {
    private static final String TAG = "BleConnectFailDialogFragment";
    public Fido2ActivityViewModel passkeyViewModel;
    public IntentHolder bleViewModel;

    public static BleConnectFailDialogFragment newInstance(Intent data) {
        BleConnectFailDialogFragment fragment = new BleConnectFailDialogFragment();
        Bundle args = new Bundle();
        // A null data is stored as a null entry, which later sends the close action down the
        // release path.
        args.putParcelable("intent_resp", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passkeyViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        // Scoped to this fragment, so the stored Intent outlives configuration changes, while the
        // passkey view model is shared with the host activity.
        bleViewModel = new ViewModelProvider(this).get(IntentHolder.class);
        if (getArguments() != null) {
            Intent resultIntent = getArguments().getParcelable("intent_resp");
            bleViewModel.setIntent(resultIntent);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        return new AlertDialogBuilder(requireActivity())
                .setTitleRes(StringRes.ble_connect_fail_title)
                .setPositiveButton(StringRes.close, (dialogInterface, i) -> this.onCloseClicked(dialogInterface, i))
                .create();
    }

    private void onCloseClicked(DialogInterface dialogInterface, int i) {
        dismiss();
        // A null Intent means there is no result to deliver, so the shared view model is released
        // instead of notified.
        if ((this.bleViewModel.getIntent()) == null) {
            passkeyViewModel.release();
        } else {
            this.passkeyViewModel.notifyCompleted(this.bleViewModel.getIntent());
        }
    }
}
