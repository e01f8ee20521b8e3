/*
 * Offers the user a single-choice list of other transports (device biometric, QR hybrid, BLE, NFC,
 * USB) and carries out the one picked. Three factory methods fill different argument keys.
 * onCreate reads every key into a fragment-scoped PasskeyRequestViewModel, so absent keys come
 * back as null. populateDialog builds parallel lists of names, icons and actions, including only
 * the transports the activity model reports as available. The dialog is built in onCreateView,
 * shown in onViewCreated, dismissed on hide, and rebuilt and shown again on unhide. Cancel removes
 * this fragment and returns the activity to its home fragment.
 */
package app.passkey.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import app.choice.CheckableListAdapter;
import app.passkey.viewmodel.PasskeyRequestViewModel;
import app.util.FidoLogger;

import com.garletra.fido2.client.hybrid.qr.QrContents.Operation;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.PasskeyResult;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyResult;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import java.util.ArrayList;
import java.util.List;

import resources.DrawableRes;
import resources.LayoutRes;
import resources.StringRes;

import widget.AlertDialogBuilder;

import androidx.core.content.res.ResourcesCompat;

// Select transport dialog
public class SelectFragment extends BaseFragment
{
    /**
     * Fragment-scoped holder of the messengers, credential, operation, hidden flag and last
     * selected position.
     */
    public PasskeyRequestViewModel viewModel;
    /**
     * Activity-scoped, and supplies which transports are available.
     */
    public Fido2ActivityViewModel model;
    public AlertDialog dialog;

    private void dismissDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Builds the dialog without showing it. Every call first dismisses any previous dialog.
     */
    private void populateDialog() {
        dismissDialog();
        // Each available transport appends exactly one entry to all three lists, so an index means
        // the same option in each. For example, with only hybrid and NFC available, index 0 runs
        // switchToQr and index 1 runs onNfcSelected.
        List<String> itemNames = new ArrayList<>();
        List<Drawable> itemIcons = new ArrayList<>();
        List<Runnable> itemActions = new ArrayList<>();

        // Captured in final locals so the lambda below uses the values present when the list was
        // built.
        final InternalMessenger passkeyMessenger = viewModel.getMessenger();
        final InternalMessenger safetyMessenger = viewModel.getSecondaryMessenger();
        final PasskeyRequestData.Credential credential = viewModel.getCredential();

        if (model.isInternalAvailable()) {
            // The biometric option appears only when some messenger can receive its result.
            if (passkeyMessenger != null || safetyMessenger != null) {
                itemNames.add(getResources().getString(StringRes.biometric_verify));
                itemIcons.add(ResourcesCompat.getDrawable(getResources(), DrawableRes.n_finger_icon, requireActivity().getTheme()));
                itemActions.add(() -> onPasskeySelected(passkeyMessenger, credential, safetyMessenger));
            }
        }
        if (model.isHybridAvailable()) {
            itemNames.add(getResources().getString(StringRes.qr_verify));
            itemIcons.add(ResourcesCompat.getDrawable(getResources(), DrawableRes.n_scan_icon, requireActivity().getTheme()));
            itemActions.add(this::switchToQr);
        }
        if (model.isBleAvailable()) {
            itemNames.add(getResources().getString(StringRes.ble_verify));
            itemIcons.add(ResourcesCompat.getDrawable(getResources(), DrawableRes.n_ble_icon, requireActivity().getTheme()));
            itemActions.add(this::onBleSelected);
        }
        if (model.isNfcAvailable()) {
            itemNames.add(getResources().getString(StringRes.nfc_verify));
            itemIcons.add(ResourcesCompat.getDrawable(getResources(), DrawableRes.n_nfc_icon, requireActivity().getTheme()));
            itemActions.add(this::onNfcSelected);
        }
        if (model.isUsbAvailable()) {
            itemNames.add(getResources().getString(StringRes.usb_verify));
            itemIcons.add(ResourcesCompat.getDrawable(getResources(), DrawableRes.n_usb_icon, requireActivity().getTheme()));
            itemActions.add(this::onUsbSelected);
        }
        Drawable[] icons = itemIcons.toArray(new Drawable[0]);
        String[] names = itemNames.toArray(new String[0]);
        CheckableListAdapter simpleAdapter = new CheckableListAdapter(getActivity(), LayoutRes.coui_select_passkey_transtype, icons, names, null);
        FidoLogger.debug("SelectFragment", "setmCheckedIndex: " + viewModel.getSelectedPosition());
        // Restores the position saved by onItemSelected, which lives in the view model and so
        // survives the rebuild after hide and show.
        simpleAdapter.setSelectedPosition(viewModel.getSelectedPosition());

        // Clicks go through the adapter's listener, which maps the position to its action.
        simpleAdapter.setOnItemCheckedListener((itemPosition, isChecked) -> onItemSelected(itemActions, itemPosition, isChecked));
        // Stays "more options" when the operation is null, as it is for the passkey and messenger
        // factories, which never set it.
        int title = StringRes.more_options;
        Operation operation = viewModel.getOperation();
        // Comparing the enum constant first with == also handles a null operation.
        if (Operation.REG == operation) {
            title = StringRes.save_to_another_device;
        } else if (Operation.SIGN == operation) {
            title = StringRes.sign_in_with_another_device;
        }


        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setListTitle(title);
        // No builder listener is given, so the adapter's listener alone handles selection.
        builder.setAdapter(simpleAdapter, null);
        builder.setNegativeButton(StringRes.cancel, null);
        dialog = builder.create();
    }

    /**
     * Bound to the negative button, so Cancel removes the list and restores the activity's home
     * fragment.
     */
    private void onBackClick(View view) {
        getFido2Activity().removeFragment("SelectFragment");
        getFido2Activity().revertHomeFragment();
    }

    public static SelectFragment newOperationInstance(Operation operation) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("operation", operation);
        SelectFragment fragment = new SelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SelectFragment newMessengerInstance(InternalMessenger safetyMessenger) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("safetyMessenger", safetyMessenger);
        SelectFragment fragment = new SelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The credential key is written only when non-null. Reading it back in onCreate gives null
     * either way.
     */
    public static SelectFragment newPasskeyInstance(InternalMessenger callbackMessenger, PasskeyRequestData.Credential credential) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("passkeyMessenger", callbackMessenger);
        if (credential != null) {
            bundle.putParcelable("credential", credential);
        }
        SelectFragment fragment = new SelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showDialog() {
        // Skips showing while hidden, so the dialog does not appear over the fragment that
        // replaced it.
        if (viewModel.isHidden()) return;
        dialog.show();
        // The dialog cannot be dismissed by back or an outside touch, so the user has to pick an
        // option or press Cancel.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Button onClick() event listeners
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this::onBackClick);
    }

    /**
     * Hides rather than removes this fragment, so it can be shown again. The passkey messenger
     * takes precedence. If both messengers are null, nothing is sent, but the fragment is still
     * hidden.
     */
    public final void onPasskeySelected(InternalMessenger callbackMessenger, PasskeyRequestData.Credential credential, InternalMessenger safetyMessenger) {
        getFido2Activity().hideFragment("SelectFragment");
        if (callbackMessenger != null) {
            callbackMessenger.sendResult(new PasskeyResult(PasskeyResult.RESULT.CONTINUE, credential));
        } else if (safetyMessenger != null){
            // A SafetyKeyResult with CONTINUE goes to the safety messenger, and no credential is
            // included.
            safetyMessenger.sendResult(new SafetyKeyResult(SafetyKeyResult.RESULT.CONTINUE));
        }
    }

    public final void onBleSelected() {
        getFido2Activity().switchBleFragment();
    }

    public final void onNfcSelected() {
        // Every fragment is hidden before the NFC screen is added, so only that screen remains
        // visible.
        getFido2Activity().hideAllFragments();
        getFido2Activity().addFragment(new NfcFragment(), "NfcFragment");
    }

    public final void onUsbSelected() {
        getFido2Activity().hideAllFragments();
        getFido2Activity().addFragment(new UsbFragment(), "UsbFragment");
    }

    public final void onItemSelected(List<Runnable> itemActions, int itemPosition, boolean isChecked) {
        FidoLogger.debug("SelectFragment", "setItemClickListener: " + itemPosition);
        // Saved before the action runs, so a later rebuild checks the same row again.
        viewModel.setSelectedPosition(itemPosition);
        // A position past the end of the action list runs nothing.
        if (itemPosition < itemActions.size()) {
            itemActions.get(itemPosition).run();
        }
    }

    public void switchToQr() {
        FidoLogger.info("SelectFragment", "switchQrFragment");
        // If the QR screen is already the current fragment, picking QR returns to the home
        // fragment instead of opening a second QR screen.
        if ("QRCodeFragment".equals(getFido2Activity().getCurrentTag())) {
            getFido2Activity().removeFragment("SelectFragment");
            getFido2Activity().revertHomeFragment();
        } else {
            getFido2Activity().hideFragment("SelectFragment");
            getFido2Activity().showQrCodeFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info("SelectFragment", "onCreate");
        // Activity-scoped, so the availability flags come from the host activity.
        model = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        viewModel = new ViewModelProvider(this).get(PasskeyRequestViewModel.class);
        if (getArguments() != null) {
            viewModel.setMessenger(getArguments().getParcelable("passkeyMessenger"));
            viewModel.setSecondaryMessenger(getArguments().getParcelable("safetyMessenger"));
            viewModel.setCredential(getArguments().getParcelable("credential"));
            // Null when the fragment came from a factory other than newOperationInstance.
            Operation operation = (Operation) getArguments().getSerializable("operation");
            FidoLogger.info("SelectFragment", "onCreate get operation type: " + operation);
            viewModel.setOperation(operation);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info("SelectFragment", "onCreateView");
        View contentView = inflater.inflate(LayoutRes.fido, container, false);
        // Built here and shown in onViewCreated once the view exists.
        populateDialog();
        return contentView;
    }

    @Override
    public void onDestroy() {
        FidoLogger.info("SelectFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info("SelectFragment", "onDestroyView");
        // Dismissed before super so the dialog window does not outlive the view.
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        FidoLogger.info("SelectFragment", "onHiddenChanged " + hidden);
        viewModel.setHidden(hidden);
        if (hidden) {
            dismissDialog();
        } else {
            // The dialog was nulled on hide, so it has to be rebuilt before showDialog uses it.
            populateDialog();
            showDialog();
        }
    }

    @Override
    public void onPause() {
        FidoLogger.info("SelectFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        FidoLogger.info("SelectFragment", "onResume");
        super.onResume();
    }

    @Override
    public void onStop() {
        FidoLogger.info("SelectFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showDialog();
    }
}
