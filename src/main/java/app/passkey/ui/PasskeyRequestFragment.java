/*
 * Shows an AlertDialog that lets the user pick one of a relying party's passkey credentials, then
 * reports the choice through an InternalMessenger. newInstance packs the request into arguments.
 * onCreate copies them into PasskeyResultViewModel and picks the activity view model by the QR
 * flag. onCreateView builds the dialog and onViewCreated shows it and wires its buttons.
 * onHiddenChanged tears the dialog down or rebuilds it. The list shows credentials in reverse, so
 * click handlers turn the selected position back into a list index.
 */
package app.passkey.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import app.account.AccountUtils;
import app.choice.CheckableListAdapter;
import widget.AlertDialogBuilder;
import app.passkey.viewmodel.PasskeyResultViewModel;
import app.util.FidoLogger;

import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.PasskeyResult;
import com.garletra.fido2.passkey.hand.DetectionResponse;
import com.garletra.fido2.ui.model.ActivityViewModel;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import resources.DrawableRes;
import resources.LayoutRes;
import resources.StringRes;

import java.util.ArrayList;

/**
 * Passkey Fragment
 *
 */
public class PasskeyRequestFragment extends BaseFragment {

    private static final String TAG = "PasskeyRequestFragment";
    public ActivityViewModel activityViewModel;
    public PasskeyResultViewModel viewModel;
    /**
     * Rebuilt by every showPasskeyDialog call; setupDialogButtons needs it to finish layout after
     * the dialog is shown.
     */
    public AlertDialogBuilder dialogBuilder;
    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FidoLogger.info(TAG, "onCreate");
        viewModel = new ViewModelProvider(this).get(PasskeyResultViewModel.class);

        // Without arguments nothing is copied into the view model, and showPasskeyDialog later
        // reads the results list.
        Bundle args = getArguments();
        if (getArguments() != null) {
            viewModel.setMessenger(args.getParcelable("callback"));
            viewModel.setRpId(args.getString("rpId"));
            // "rpName" is filled from requestData.getUserName() in newInstance, and is stored here
            // as the rpName.
            viewModel.setRpName(args.getString("rpName"));
            ArrayList<PasskeyRequestData.Credential> userData = (ArrayList<PasskeyRequestData.Credential>) args
                    .getSerializable("userData");
            viewModel.setResults(userData);
            // isFromQrActivity carries the "fromQRActivity" flag from here on.
            viewModel.setFromQrActivity(args.getBoolean("fromQRActivity"));
            viewModel.setDetectionResponse(args.getParcelable("detection"));

            FidoLogger.debug(TAG, "rpId:" + viewModel.getRpId());
            FidoLogger.debug(TAG, "callbackMessenger:" + viewModel.getMessenger());
            FidoLogger.debug(TAG, "detection:" + viewModel.getDetectionResponse());
            FidoLogger.debug(TAG, "fromQRActivity:" + viewModel.isFromQrActivity());
            FidoLogger.debug(TAG, "userData:" + viewModel.getResults());
        }
        // Other code casts activityViewModel to Fido2ActivityViewModel only when isFromQrActivity is false,
        // which matches this branch.
        if (viewModel.isFromQrActivity() == true) {
            activityViewModel = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
        } else {
            activityViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        View view = inflater.inflate(LayoutRes.fido, container, false);
        showPasskeyDialog();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupDialogButtons();
    }

    private void setupDialogButtons() {
        // isHidden mirrors the last onHiddenChanged value, so nothing is shown while the fragment
        // is hidden.
        if (viewModel.isHidden()) {
            return;
        }

        ArrayList<PasskeyRequestData.Credential> fieldList = viewModel.getResults();
        // The credential count is captured here and passed to the handlers as the counter used for
        // the reverse-index lookup.
        int index = fieldList.size();

        // Buttons are wired only after show(), because the dialog's buttons are not available
        // before that.
        dialog.show();

        dialogBuilder.updateViewAfterShown();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Same condition that added the positive button in showPasskeyDialog, so a listener is set
        // only when that button exists.
        if (viewModel.isFromQrActivity() == false && ((Fido2ActivityViewModel) activityViewModel).hasMultipleTransports()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> onMoreClick(fieldList, index, view));
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> onCancelClick(view));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> onGoOnClick(fieldList, index, view));

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        FidoLogger.info(TAG, "onHiddenChanged " + hidden);
        // Stored before branching so setupDialogButtons sees the current value when the fragment
        // becomes visible.
        viewModel.setHidden(hidden);
        if (hidden) {
            dismissDialog();
        } else {
            // Unhiding rebuilds the dialog from the view model, since hiding dismissed and dropped
            // it.
            showPasskeyDialog();
            setupDialogButtons();
        }
    }

    public final void onItemClick(int position, boolean isCheck) {
        FidoLogger.info(TAG, "onItemClick position=" + position);
        // The position is in displayed (reversed) order; the click handlers convert it back.
        viewModel.setSelectedPosition(position);
    }


    public final void onMoreClick(ArrayList<PasskeyRequestData.Credential> credentials, int counter, View view) {
        // Hidden, not removed, so the fragment can return via onHiddenChanged if SelectFragment is
        // closed.
        hideFragment(TAG);
        // With 3 credentials and position 0 (top row), the index is 3-1-0 = 2: the last
        // credential, shown first.
        PasskeyRequestData.Credential credential = credentials.get(counter - 1 - viewModel.getSelectedPosition());
        addFragment(SelectFragment.newPasskeyInstance(viewModel.getMessenger(), credential), "SelectFragment");
    }

    public final void onGoOnClick(ArrayList<PasskeyRequestData.Credential> credentials, int counter, View view) {
        // With a single credential no list is shown, and the index is 0 minus the stored position,
        // so it picks the only entry when that position is 0.
        PasskeyRequestData.Credential credential = credentials.get(counter - 1 - viewModel.getSelectedPosition());
        // The fragment is removed before the result is sent, so the callback's receiver finds this
        // screen already gone.
        removeFragment(TAG);
        triggerCallback(PasskeyResult.RESULT.CONTINUE, credential);
    }

    private void onCancelClick(View view) {
        removeFragment(TAG);
        triggerCallback(PasskeyResult.RESULT.CANCEL, null);
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info(TAG, "onDestroyView");
        dismissDialog();
        super.onDestroyView();
    }

    public static PasskeyRequestFragment newInstance(boolean fromQRActivity, PasskeyRequestData requestData, InternalMessenger messenger) {
        PasskeyRequestFragment fragment = new PasskeyRequestFragment();
        Bundle args = new Bundle();
        args.putString("rpId", requestData.getRpId());
        args.putString("rpName", requestData.getUserName());
        args.putSerializable("userData", requestData.getCredentials());
        args.putParcelable("detection", requestData.getDetection());
        args.putParcelable("callback", messenger);
        args.putBoolean("fromQRActivity", fromQRActivity);
        fragment.setArguments(args);
        return fragment;
    }


    public final void triggerCallback(PasskeyResult.RESULT result, PasskeyRequestData.Credential credential) {
        FidoLogger.info(TAG, "triggerCallback " + result);
        InternalMessenger callbackMessenger = viewModel.getMessenger();

        // With no messenger the result is only logged, and the requester gets no answer.
        if (callbackMessenger != null) {
            callbackMessenger.sendResult(new PasskeyResult(result, credential));
        } else {
            FidoLogger.error(TAG, "callbackMessenger must not be Null");
        }
    }

    private void showPasskeyDialog() {
        // Dropping any earlier dialog first keeps a rebuild from leaving two dialogs open.
        dismissDialog();
        String rpName = viewModel.getRpName();
        String rpId = viewModel.getRpId();
        ArrayList<PasskeyRequestData.Credential> fields = viewModel.getResults();
        DetectionResponse detection = viewModel.getDetectionResponse();

        // Falls back to the rpId value when the rpName is empty.
        if (TextUtils.isEmpty(rpName)) {
            rpName = rpId;
        }
        String title = getString(StringRes.passkey_title_login);
        // fields.get(0) needs at least one credential; an empty list throws here.
        String message = getString(StringRes.passkey_title_select, fields.get(0).credentialType, rpName);

        if (AccountUtils.isAccountRp(requireActivity(), rpId)) {
            message = getString(StringRes.passkey_title_select_1, detection.getAccount());
        }

        // The multi-credential subtitle wins over both the default and the account message.
        if (fields.size() > 1) {
            message = getString(StringRes.passkey_subtitle_login);
        }
        int listChoicePosition = viewModel.getSelectedPosition();
        String[] nameAccountArray = new String[fields.size()];
        String[] summariesArray = new String[fields.size()];
        Drawable[] iconArray = new Drawable[fields.size()];
        Drawable iconDrawable = null;
        int index = 0;
        if (fields.size() > 1) {
            // The list is shown in reverse order
            for (index = 0; index < fields.size(); index++) {
                nameAccountArray[nameAccountArray.length - index - 1] = fields.get(index).credentialType;
                iconDrawable = ResourcesCompat.getDrawable(getResources(), DrawableRes.n_avatar, requireActivity().getTheme());
                iconArray[iconArray.length - index - 1] = iconDrawable;
                summariesArray[summariesArray.length - index - 1] = rpId + " " + getResources().getString(StringRes.my_app_name);
            }
        }
        // The adapter is built even for one credential, with empty arrays, but only attached below
        // when there is more than one.
        CheckableListAdapter adapter = new CheckableListAdapter(getActivity(), LayoutRes.coui_select_passkey_request, iconArray, nameAccountArray, summariesArray);

        adapter.setSelectedPosition(listChoicePosition);
        adapter.setOnItemCheckedListener((position, isChecked) -> onItemClick(position, isChecked));

        dialogBuilder = new AlertDialogBuilder(requireActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        if (fields.size() > 1) {
            dialogBuilder.setAdapter(adapter, null);
        }
        if (viewModel.isFromQrActivity() == false && ((Fido2ActivityViewModel) activityViewModel).hasMultipleTransports()) {
            dialogBuilder.setPositiveButton(StringRes.more_options, null);
        }
        dialogBuilder.setNegativeButton(StringRes.cancel, null);
        dialogBuilder.setBlurBackground(false);
        dialogBuilder.setNeutralButton(StringRes.go_on, null, true);
        // Creating the dialog does not show it; setupDialogButtons does that unless the fragment
        // is hidden.
        dialog = dialogBuilder.create();
    }
}
