/*
 * Shows a dialog that cannot be cancelled, listing the user accounts held by the shared
 * Fido2ActivityViewModel, and reports which one the user picks. The highlighted row lives in a
 * fragment-scoped PositionViewModel. On a pick, the row is stored there, posted as the
 * user-selected event on the shared model, and the fragment removes itself. The cancel button
 * instead releases the shared request.
 */
package app.passkey.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import java.util.List;

import widget.AlertDialogBuilder;
import app.choice.CheckableListAdapter;
import app.passkey.viewmodel.PositionViewModel;
import app.util.Fido2Utils;
import app.util.FidoLogger;

import resources.LayoutRes;
import resources.StringRes;

public class CredentialSelectFragment extends BaseFragment {

    private static final String TAG = "CredentialSelectFragment";

    public Fido2ActivityViewModel credentialViewModel;
    /**
     * Fragment-scoped, so the highlighted row survives recreation of the fragment's view.
     */
    public PositionViewModel selectionViewModel;
    /**
     * Null when no dialog is showing; dismissDialog checks for this.
     */
    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        credentialViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        selectionViewModel = new ViewModelProvider(this).get(PositionViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        View view = inflater.inflate(LayoutRes.fido, container, false);
        // The dialog is built with each new view, so a recreated view shows it again with the
        // stored position.
        showCredentialList();
        return view;
    }

    /**
     * Row i is entity i, so the posted position indexes getExternalViews directly. The highlighted
     * row comes from the fragment-scoped view model. An empty entity list gives an empty dialog.
     */
    private void showCredentialList() {
        // Closes any earlier dialog so that only one account list is open.
        dismissDialog();
        List<PublicKeyCredentialUserEntity> entities = credentialViewModel.getExternalViews();
        int position = selectionViewModel.getPosition();
        int size = entities.size();
        FidoLogger.info(TAG, "user size=" + size);
        String[] displayNames = new String[size];
        for (int i = 0; i < size; i++) {
            PublicKeyCredentialUserEntity entity = entities.get(i);
            displayNames[i] = entity.displayName;
            if (TextUtils.isEmpty(displayNames[i])) {
                // Without a display name, show the first six characters derived from the user id
                if (entity.id != null && entity.id.length > 0) {
                    // Uses a hex SHA-256 of the user id. Its 64 characters are cut to the first 6
                    // and uppercased. A null or empty id leaves the entry as its empty or null
                    // display name.
                    displayNames[i] = Fido2Utils.sha256Hex(entity.id);
                    if (displayNames[i].length() > 6) {
                        displayNames[i] = displayNames[i].substring(0, 6);
                    }
                    displayNames[i] = displayNames[i].toUpperCase();
                }
            }
        }
        // Row i shows displayNames[i], which came from entity i.
        CheckableListAdapter adapter = new CheckableListAdapter(getActivity(), LayoutRes.coui_select_passkey_transtype, null, displayNames, null);
        adapter.setSelectedPosition(position);
        adapter.setOnItemCheckedListener(this::onUserSelected);
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setTitleRes(StringRes.account_list);
        builder.setAdapter(adapter, null);
        builder.setNegativeButton(StringRes.cancel, this::onCancelClicked);
        // With cancel disabled, the dialog closes only through a row check or the cancel button.
        builder.setCancelable(false);
        dialog = builder.showDialog(null);
    }

    /**
     * Stores the row before posting it, then removes this fragment so its view and dialog are torn
     * down.
     */
    public final void onUserSelected(int newPosition, boolean newIsSelected) {
        selectionViewModel.setPosition(newPosition);
        credentialViewModel.postValue(credentialViewModel.getUserSelectedEvent(), selectionViewModel.getPosition());
        getFido2Activity().removeFragment(TAG);
    }

    /**
     * Cancel releases the shared FIDO request rather than posting a selection.
     */
    public final void onCancelClicked(DialogInterface dialogInterface, int whichButton) {
        credentialViewModel.release();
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
        // Closes the dialog together with the view so it does not outlive the fragment's view.
        dismissDialog();
        super.onDestroyView();
    }
}
