/*
 * Prompts the user about codebook cloud sync after a passkey request and hands the pending result
 * back to the host activity. onCreate copies the arguments from newInstance into a fragment-scoped
 * IntentResultInfo, and its fromQRActivity flag picks either the AuthenticatorActivityViewModel or
 * the Fido2ActivityViewModel. onCreateDialog chooses the texts and a request code from the current
 * cloud sync status. Both buttons dismiss the dialog and post the stored result, and the open
 * button then also opens the codebook cloud setting page.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.state.IntentResultInfo;

import com.garletra.fido2.passkey.CodeBookServiceProxy;
import com.garletra.fido2.ui.model.ActivityViewModel;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import fido.UiUtils;

import app.util.FidoLogger;

import resources.StringRes;

import widget.AlertDialogBuilder;

public class CodeBookDialogFragment extends BaseDialogFragment {
    private static final String TAG = "CodeBookDialogFragment";
    public IntentResultInfo codebookViewModel;
    public ActivityViewModel activityViewModel;

    /**
     * data and resultCode are optional and are left out of the arguments when null, while
     * requestCode is stored under the codebook_status key.
     */
    public static CodeBookDialogFragment newInstance(Intent data, Byte resultCode, int requestCode, boolean fromQrActivity) {
        CodeBookDialogFragment fragment = new CodeBookDialogFragment();
        Bundle args = new Bundle();
        args.putInt("codebook_status", requestCode);
        args.putBoolean("fromQRActivity", fromQrActivity);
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
        codebookViewModel = new ViewModelProvider(this).get(IntentResultInfo.class);
        if (getArguments() != null) {
            codebookViewModel.setSuccess(getArguments().getBoolean("fromQRActivity"));
            codebookViewModel.setData(getArguments().getParcelable("intent_resp"));
            codebookViewModel.setRequestCode(getArguments().getInt("codebook_status"));
            // A missing byte_resp entry reads back as 0 from Bundle.getByte, and a missing
            // intent_resp entry reads back as null.
            codebookViewModel.setResultCode(getArguments().getByte("byte_resp"));
        }

        // The flag passed as fromQRActivity is read here as success: true selects the
        // authenticator view model and false the FIDO2 one, and sendResult relies on this when it
        // casts.
        if (codebookViewModel.isSuccess()) {
            activityViewModel = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
        } else {
            activityViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        int cloudSyncStatus = CodeBookServiceProxy.getInstance(requireContext()).getCloudSyncStatus();
        FidoLogger.info(TAG, "showCodebookCloudDialog status=" + cloudSyncStatus);
        int titleResId;
        int msgResId;
        int positiveResId;
        int negativeResId;
        // request code handed on to the codebook cloud setting page
        int requestCode;
        // Status 1 asks the user to turn sync on and uses request code 5; any other status, for
        // example 0, asks the user to verify the password and uses 6.
        if (cloudSyncStatus == 1) {
            titleResId=StringRes.open_codebook_cloudsync;
            msgResId=StringRes.open_codebook_cloudsync_hint;
            negativeResId=StringRes.not_open;
            positiveResId=StringRes.go_to_open;
            requestCode=5;
        } else {
            titleResId=StringRes.verify_password;
            msgResId=StringRes.open_codebook_cloudsync_hint_1;
            negativeResId=StringRes.ignore;
            positiveResId=StringRes.verify;
            requestCode=6;
        }
        // The close action shows "not open" or "ignore", and the open action shows "go to open" or
        // "verify".
        Dialog dialog=new AlertDialogBuilder(this.requireActivity()).setTitleRes(titleResId)
                .setMessage(msgResId)
                .setNegativeButton(negativeResId, (dialogInterface, i) -> this.onCloseClicked(dialogInterface, i))
                .setPositiveButton(positiveResId, (dialogInterface, i) ->  this.onOpenClicked(requestCode, dialogInterface, i)).create();
        // Set on the Dialog itself as well as on the fragment, so back presses and outside touches
        // do not close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    public final void sendResult() {
        // Each branch casts activityViewModel to the type onCreate chose for the same flag. The
        // authenticator path posts the stored byte, and the FIDO2 path posts the stored Intent,
        // which may be null.
        if (codebookViewModel.isSuccess()) {
            Byte resultCode = codebookViewModel.getResultCode();
            ((AuthenticatorActivityViewModel) activityViewModel).postValue(((AuthenticatorActivityViewModel) activityViewModel).getCompletedEvent(), resultCode);
        } else {
            Intent data = codebookViewModel.getData();
            ((Fido2ActivityViewModel) activityViewModel).postValue(((Fido2ActivityViewModel) activityViewModel).getCompletedEvent(), data);
        }
    }

    public final void onCloseClicked(DialogInterface dialogInterface, int i) {
        dismiss();
        sendResult();
    }

    public final void onOpenClicked(int requestCode, @NonNull DialogInterface dialog, int i) {
        dismiss();
        // The result is posted before the jump, so the open path completes the request just as the
        // close path does.
        sendResult();
        UiUtils.jumpToCodebookCloudSetting(getActivity(), requestCode);
    }
}
