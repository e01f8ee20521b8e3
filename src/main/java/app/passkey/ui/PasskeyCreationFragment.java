/*
 * Shows a confirmation dialog for creating a passkey and reports the user's choice through an
 * InternalMessenger passed in the fragment arguments. newCreationInstance packs the creation data
 * into a Bundle, and onCreate copies it into a fragment-scoped DetectionViewModel and picks an
 * activity-scoped view model. onCreateView builds the dialog, and onViewCreated shows it and wires
 * its buttons. Hiding the fragment dismisses the dialog, and showing it again rebuilds it. Cancel
 * sends CANCEL, Go on removes the fragment and sends CONTINUE, and More options hides this
 * fragment and opens a SelectFragment with the same messenger.
 */
package app.passkey.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import app.passkey.viewmodel.DetectionViewModel;
import app.util.FidoLogger;

import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyResult;
import com.garletra.fido2.ui.model.ActivityViewModel;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import resources.LayoutRes;
import resources.StringRes;

import widget.AlertDialogBuilder;

// Passkey creation dialog
public class PasskeyCreationFragment extends BaseFragment
{
    /**
     * Holds AuthenticatorActivityViewModel or Fido2ActivityViewModel, chosen in onCreate from
     * isFromQrActivity.
     */
    public ActivityViewModel activityViewModel;
    /**
     * Null whenever no dialog is built. dismissDialog resets it, so a rebuild never leaves an
     * older dialog window open.
     */
    public AlertDialog dialog;
    public AlertDialogBuilder dialogBuilder;
    public DetectionViewModel viewModel;

    /**
     * Can be called repeatedly: after the first call the field is null, so later calls do nothing.
     */
    private void dismissDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Builds the dialog but does not show it. Buttons are added with null listeners here, and
     * showButtons attaches the real click handlers once the dialog is shown.
     */
    private void showDialog() {
        dismissDialog();

        String title = getString(StringRes.passkey_title_create);
        // getDisplayName returns the "userData" argument, which newCreationInstance fills from the
        // data's display name.
        String message = getString(StringRes.passkey_hint_create, viewModel.getDisplayName());
        dialogBuilder = new AlertDialogBuilder(requireActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        //allow to change to other transport
        if (!viewModel.isFromQrActivity() && ((Fido2ActivityViewModel) activityViewModel).hasMultipleTransports()) {
            dialogBuilder.setPositiveButton(StringRes.more_options, null);
        }
        dialogBuilder.setNegativeButton(StringRes.cancel, null);
        dialogBuilder.setBackCancelable(false);
        dialogBuilder.setNeutralButton(StringRes.go_on, null, true);
        this.dialog = dialogBuilder.create();
    }

    /**
     * data must be non-null. "rpName" carries getUserName and "userData" carries getDisplayName.
     * onCreate passes them to setRpName and setDisplayName.
     */
    public static PasskeyCreationFragment newCreationInstance(boolean fromQRActivity, PasskeyCreationData data, InternalMessenger callbackMessenger) {
        PasskeyCreationFragment fragment = new PasskeyCreationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("rpId", data.getRpId());
        bundle.putString("rpName", data.getUserName());
        bundle.putString("userData", data.getDisplayName());
        bundle.putBoolean("fromQRActivity", fromQRActivity);
        bundle.putParcelable("detection", data.getDetection());
        bundle.putParcelable("callback", callbackMessenger);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showButtons() {
        // The hidden flag is kept by onHiddenChanged, so a hidden fragment never pops its dialog
        // over whatever replaced it.
        if (viewModel.isHidden()) return;
        dialog.show();
        // Called only after show, when the dialog's views exist.
        dialogBuilder.updateAfterShow();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        //allow to change to other transport
        if (!viewModel.isFromQrActivity() && ((Fido2ActivityViewModel) activityViewModel).hasMultipleTransports()) {
            // Uses the same condition as showDialog, so a listener is attached only when the
            // positive button was actually added.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::onMoreOptionsClick);
        }
        // Button onClick() event listeners
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this::onCancelClick);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(this::onContinueClick);
    }

    public final void onMoreOptionsClick(View view) {
        // Hides rather than removes this fragment, so it can return through
        // onHiddenChanged(false). The SelectFragment gets no credential.
        hideFragment("PasskeyCreationFragment");
        addFragment(SelectFragment.newPasskeyInstance(viewModel.getMessenger(),null), "SelectFragment");
    }

    public final void onCancelClick(View view) {
        sendResult(PasskeyResult.RESULT.CANCEL);
    }

    public final void onContinueClick(View view) {
        // Only Continue removes the fragment before reporting. Cancel leaves removal to whoever
        // receives the result.
        removeFragment("PasskeyCreationFragment");
        sendResult(PasskeyResult.RESULT.CONTINUE);
    }

    /**
     * With no messenger the result is only logged and nothing is delivered.
     */
    public final void sendResult(PasskeyResult.RESULT result) {
        FidoLogger.info("PasskeyCreationFragment", "triggerCallback " + result);
        InternalMessenger callbackMessenger = viewModel.getMessenger();
        if (callbackMessenger == null) {
            FidoLogger.error("PasskeyCreationFragment", "callbackMessenger must not be Null");
        } else {
            callbackMessenger.sendResult(new PasskeyResult(result));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info("PasskeyCreationFragment", "onCreate");
        // Scoped to this fragment, so the values survive the rebuilds on hide and show.
        viewModel = new ViewModelProvider(this).get(DetectionViewModel.class);
        // Without arguments the view model keeps whatever it already holds.
        if (getArguments() != null) {
            viewModel.setMessenger(getArguments().getParcelable("callback"));
            viewModel.setRpId(getArguments().getString("rpId"));
            viewModel.setRpName(getArguments().getString("rpName"));
            viewModel.setDisplayName(getArguments().getString("userData"));
            viewModel.setFromQrActivity(getArguments().getBoolean("fromQRActivity"));
            viewModel.setDetectionResponse(getArguments().getParcelable("detection"));
            FidoLogger.debug("PasskeyCreationFragment", "rpId:" + viewModel.getRpId());
            FidoLogger.debug("PasskeyCreationFragment", "callbackMessenger:" + viewModel.getMessenger());
            FidoLogger.debug("PasskeyCreationFragment", "detection:" + viewModel.getDetectionResponse());
            FidoLogger.debug("PasskeyCreationFragment", "fromQRActivity:" + viewModel.isFromQrActivity());
            FidoLogger.debug("PasskeyCreationFragment", "userData:" + viewModel.getDisplayName());
        }

        // isFromQrActivity holds the "fromQRActivity" flag.
        if (viewModel.isFromQrActivity()) {
            // Both view models are activity-scoped, so they are shared with the host activity
            // rather than owned by this fragment.
            activityViewModel = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
        } else {
            activityViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info("PasskeyCreationFragment", "onCreateView");
        View contentView = inflater.inflate(LayoutRes.fido, container, false);
        // Only built here. showButtons in onViewCreated shows it after the view exists.
        showDialog();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info("PasskeyCreationFragment", "onDestroyView");
        // Dismissed before super so the dialog window does not outlive the fragment's view.
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        FidoLogger.info("PasskeyCreationFragment", "onHiddenChanged " + hidden);
        // Recorded first, so showButtons reads the current visibility.
        viewModel.setHidden(hidden);
        if (hidden) {
            dismissDialog();
        } else {
            // A rebuild is required because the earlier hide dismissed and nulled the dialog.
            showDialog();
            showButtons();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showButtons();
    }
}
