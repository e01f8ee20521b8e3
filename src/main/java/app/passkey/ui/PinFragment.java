/*
 * Collects a PIN in a non-cancelable dialog that opens as soon as the fragment's view is built,
 * and hands the result to the activity-scoped Fido2ActivityViewModel through its close-loading
 * event: the typed text on OK, null on Cancel. Every edit is copied into the fragment-scoped
 * LabelViewModel, so a rebuilt dialog starts with the earlier text, and OK stays disabled until
 * the text has at least PIN_MIN_LENGTH characters. Both buttons then hide the keyboard and pop the
 * back stack to "PinFragment"; onDestroyView dismisses any dialog still open.
 */
package app.passkey.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import app.passkey.viewmodel.LabelViewModel;

import com.garberex.appcompat.edittext.COUIEditText;
import com.garberex.appcompat.edittext.COUIInputView;

import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import app.util.FidoLogger;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import resources.StyleRes;

import widget.AlertDialogBuilder;

/**
 * Pin Fragment for passkey
 */
public class PinFragment extends BaseFragment {
    private static final String TAG = "PinFragment";
    /**
     * Compared with >=, so with the value 4 a three-character PIN keeps OK disabled and a
     * four-character one enables it.
     */
    public final int PIN_MIN_LENGTH = 4;
    public LabelViewModel pinViewModel;
    public AlertDialog dialog;
    public Fido2ActivityViewModel activityModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init shared view model
        activityModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        // Scoped to this fragment, so the label it holds, which here is the typed PIN, outlives a
        // view rebuild.
        pinViewModel = new ViewModelProvider(this).get(LabelViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        View view = inflater.inflate(LayoutRes.fido, container, false);
        // The dialog is built on every view creation; showPinDialog dismisses any previous one
        // first, so the field holds at most one dialog.
        showPinDialog();

        return view;
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info(TAG, "onDestroyView");
        if (dialog != null) {
            // The keyboard is hidden while the dialog still exists, since hideKeyboard finds the
            // input view through it; the field is cleared only after the dismiss.
            hideKeyboard(dialog);
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
    }

    public final void showKeyboard(AlertDialog dialog) {
        FidoLogger.info(TAG, "autoShowKeyboard");
        COUIInputView inputView = dialog.findViewById(IdRes.input_first);
        inputView.setPasswordType(1);
        COUIEditText passwordView = inputView.getEditText();
        passwordView.setShowSoftInputOnFocus(true);
        passwordView.setFocusable(true);
        passwordView.requestFocus();
        passwordView.setMaxHeight(255);
        // Restores the text saved by the watcher; an empty or null label leaves the field blank
        // and the button state untouched.
        String pinValue = pinViewModel.getLabel();
        if (!TextUtils.isEmpty(pinValue)) {
            passwordView.setText(pinValue);
            this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(pinValue.length() >= PIN_MIN_LENGTH);
        }
        // The watcher is attached after the restore, so setText above does not fire it; that is
        // why the OK state is set by hand on the restore path.
        passwordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                PinFragment.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editable.length() >= PIN_MIN_LENGTH);
                // Stores the whole current text rather than the single edit, so the view model
                // mirrors the field after each change.
                pinViewModel.setLabel(readPin(PinFragment.this.dialog));
            }
        });
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(passwordView, InputMethodManager.SHOW_FORCED);
    }

    public final void hideKeyboard(AlertDialog dialog) {
        FidoLogger.info(TAG, "autoCloseKeyboard");
        COUIInputView inputView = dialog.findViewById(IdRes.input_first);
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(inputView.getEditText().getWindowToken(), 0);
    }

    public final String readPin(AlertDialog dialog) {
        COUIInputView passwordView = dialog.findViewById(IdRes.input_first);
        return passwordView.getEditText().getText().toString();
    }

    private void onPinConfirmed(DialogInterface dialogInterface, int which) {
        // The PIN is read from the dialog that raised the click, before the back stack is popped.
        activityModel.postValue(activityModel.getCloseLoadingEvent(), readPin((AlertDialog) dialogInterface));
        hideKeyboard(dialog);
        getFido2Activity().popBackStackTo("PinFragment");
    }

    private void onPinCancelled(DialogInterface dialogInterface, int which) {
        // Null is the cancel signal on the same event that carries the PIN on OK.
        activityModel.postValue(activityModel.getCloseLoadingEvent(), null);
        hideKeyboard(dialog);
        getFido2Activity().popBackStackTo("PinFragment");
    }

    public void showPinDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity(), StyleRes.COUIAlertDialog_SingleEdit);
        builder.X(StringRes.pin_hint1)
                .setMessage(StringRes.pin_hint2)
                .setPositiveButton(StringRes.ok, this::onPinConfirmed)
                .setNegativeButton(StringRes.cancel, this::onPinCancelled)
                .setCancelable(false);

        dialog = builder.show();
        dialog.show();
        // The field is empty on a fresh dialog, so this starts OK disabled (length 0 < 4);
        // showKeyboard may enable it again when it restores saved text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(readPin(dialog).length() >= PIN_MIN_LENGTH);
        showKeyboard(dialog);
    }
}
