/*
 * Offers to send the user to system settings to enroll one kind of user verification, then reports
 * the outcome through an InternalMessenger passed in the arguments. showOptionsDialog picks a
 * single option by priority (fingerprint hardware first, then a lock screen when the device is not
 * secure and lock-screen FIDO2 is supported, then face) and adds a cancel row, or reports CANCEL
 * at once when none applies. Choosing an option opens settings and starts a 120000 ms timeout in
 * BiometricViewModel. When the user returns, onResume cancels the timeout and posts SUCCESS or
 * CANCEL to the timeout event depending on enrollment. Results posted to that event go through
 * onBiometricResult, which removes the fragment and sends the result.
 */
package app.passkey.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.MatcherType;

import adapter.DialogItemAdapter;
import widget.AlertDialogBuilder;

import app.passkey.viewmodel.BiometricViewModel;
import app.util.Fido2Utils;
import app.util.FidoLogger;

import fido.FidoUtil;
import fido2.FidoAuthHelper;
import fido2.FingerprintCompatFactory;

import java.util.ArrayList;
import java.util.List;

import resources.LayoutRes;
import resources.StringRes;

import resources.StyleRes;

/**
 * Fragment-scoped BiometricViewModel holds the messenger, matcher type and timeout, so a trip to
 * settings and back keeps them.
 */
public class RecordBiometricsFragment extends BaseFragment {

    private static final String TAG = "RecordBiometricsFragment";

    public BiometricViewModel viewModel;
    public AlertDialog dialog;

    /**
     * The messenger and matcher type travel in the arguments so they survive recreation; onCreate
     * copies them into the view model.
     */
    public static RecordBiometricsFragment newInstance(InternalMessenger messenger, MatcherType matcherType) {
        Bundle args = new Bundle();
        args.putParcelable("Messenger", messenger);
        args.putSerializable("MatcherType", matcherType);
        RecordBiometricsFragment fragment = new RecordBiometricsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Safe to call repeatedly; the dialog is nulled after it is dismissed.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showDialog() {
        // No dialog is built when no enrollment option is available
        if (dialog == null) {
            return;
        }
        dialog.show();
        // Blocks both back and outside touches, so the user must pick a row.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    private void showOptionsDialog() {
        dismissDialog();

        // Three parallel lists indexed by row: the text, its style and an action code. The codes
        // are 0 for fingerprint, 1 for face, 2 for lock screen and 3 for cancel.
        List<String> itemTexts = new ArrayList<>();
        ArrayList<Integer> itemTextStyles = new ArrayList<>();
        List<Integer> actionTypes = new ArrayList<>();

        // A title of 0 marks that no enrollment option was found.
        int dialogTitle = 0;
        // Only the first matching branch adds a row. For example, with fingerprint hardware the
        // rows are [record finger, cancel] and the actions are [0, 3].
        if (Fido2Utils.isFingerprintHardwareDetected(requireContext())) {
            itemTexts.add(getString(StringRes.record_finger));
            itemTextStyles.add(StyleRes.DefaultDialogItemTextStyle);
            actionTypes.add(0);
            dialogTitle = StringRes.record_finger_title;
        } else if (!Fido2Utils.isDeviceSecure(requireContext()) &&
                FidoUtil.isFido2LsSupported(requireContext())) {
            itemTexts.add(getString(StringRes.record_lock_screen_password));
            itemTextStyles.add(StyleRes.DefaultDialogItemTextStyle);
            actionTypes.add(2);
            dialogTitle = StringRes.record_lock_screen_password_title;
        } else if (Fido2Utils.isFaceHardwareDetected(requireContext())) {
            itemTexts.add(getString(StringRes.record_face));
            itemTextStyles.add(StyleRes.DefaultDialogItemTextStyle);
            actionTypes.add(1);
            dialogTitle = StringRes.record_face_title;
        }

        // No option applies, so CANCEL is sent straight through the messenger without showing a
        // dialog.
        if (dialogTitle == 0) {
            triggerCallback(BiometricResult.RESULT.CANCEL);
            return;
        }
        itemTexts.add(getString(StringRes.cancel));
        itemTextStyles.add(StyleRes.DefaultDialogItemTextStyle);
        actionTypes.add(3);

        // DialogItemAdapter takes plain arrays, so the lists are converted here in the same row
        // order.
        final int[] selectedTextStyles = itemTextStyles.stream().mapToInt(Integer::intValue).toArray();
        final String[] selectedItemTexts = itemTexts.toArray(new String[0]);
        // The click lambda captures actionTypes, so onOptionClick can map the tapped index to its
        // action code.
        dialog = new AlertDialogBuilder(requireActivity()).setTitleRes(dialogTitle)
                .setAdapter(new DialogItemAdapter(requireActivity(), selectedItemTexts, selectedTextStyles),
                        (di, index) -> onOptionClick(actionTypes, di, index))
                .show();
        dialog.setCancelable(false);
    }

    /**
     * Codes 0 to 2 close the dialog, open a settings screen in a new task and start the 120000 ms
     * (two-minute) timeout that onResume checks on return. Code 3 reports CANCEL directly. Any
     * other code does nothing.
     */
    public final void onOptionClick(List<Integer> actionTypes, DialogInterface dialogInterface, int which) {
        int action = actionTypes.get(which);
        switch (action) {
            case 0: {
                dialogInterface.cancel();
                FidoLogger.debug(TAG, "onClick: Go to FingerprintSetting");
                Intent intent = new Intent(Fido2Utils.getFingerprintSettingsAction());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // If the user returns first, onResume cancels this timeout and decides the result
                // from what is now enrolled.
                viewModel.startTimeout(120000);
            }
            break;
            case 1: {
                dialogInterface.cancel();
                FidoLogger.debug(TAG, "onClick: Go to FaceSetting");
                Intent intent = new Intent("oplus.intent.action.settings.FACE_SETTINGS");
                intent.putExtra("param_setup_face", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                viewModel.startTimeout(120000);
            }
            break;
            case 2: {
                dialogInterface.cancel();
                FidoLogger.debug(TAG, "onClick: Go to LockScreenPasswordSetting");
                Intent intent = new Intent("oplus.intent.action.settings.SCREEN_LOCK");
                intent.putExtra("lockscreen.password_type", 196610);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("param_setup_screen_lock", true);
                startActivity(intent);
                viewModel.startTimeout(120000);
            }
            break;
            case 3: {
                dialogInterface.cancel();
                FidoLogger.info(TAG, "onClick: cancel");
                triggerCallback(BiometricResult.RESULT.CANCEL);
            }
            break;
        }
    }

    /**
     * Receives results from the timeout event: removes this fragment, then sends the result
     * through the messenger.
     */
    public final void onBiometricResult(BiometricResult.RESULT result) {
        FidoLogger.info(TAG, "on event result: " + result);
        removeFragment(TAG);
        triggerCallback(result);
    }

    public void observeViewModel() {
        // Observed with the view lifecycle, so it is registered again each time the view is
        // created.
        viewModel.getTimeoutEvent().observe(getViewLifecycleOwner(), value -> onBiometricResult((BiometricResult.RESULT) value));
    }

    /**
     * Wraps the result in a BiometricResult. Without a messenger, the method only logs and sends
     * nothing.
     */
    public final void triggerCallback(BiometricResult.RESULT result) {
        FidoLogger.info(TAG, "triggerCallback " + result);
        InternalMessenger messenger = viewModel.getMessenger();
        if (messenger == null) {
            FidoLogger.error(TAG, "mMessenger must not be Null");
        } else {
            messenger.sendResult(new BiometricResult(result));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        viewModel = new ViewModelProvider(this).get(BiometricViewModel.class);
        // Without arguments, the messenger and matcher type stay unset in the view model.
        if (getArguments() != null) {
            viewModel.setMessenger(getArguments().getParcelable("Messenger"));
            MatcherType matcherType = (MatcherType) getArguments().getSerializable("MatcherType");
            FidoLogger.info(TAG, "onCreate get matcher type: " + matcherType);
            viewModel.setMatcherType(matcherType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        View view = inflater.inflate(LayoutRes.fido, container, false);
        observeViewModel();
        // Observers are registered before the dialog is built, because building it may already
        // send CANCEL when no option applies.
        showOptionsDialog();
        return view;
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info(TAG, "onDestroyView");
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info(TAG, "onResume");
        // Acts only while the view model reports it is running, which after a settings trip means
        // the timeout started in onOptionClick.
        if (viewModel.isRunning()) {
            viewModel.cancelTimeout();
            FidoAuthHelper authHelper;
            boolean screenLockSet = false;
            MatcherType matcherType = viewModel.getMatcherType();
            // The matcher type chooses which fingerprint compat layer checks enrollment. FINGER,
            // FINGER_COMPAT and FINGER_KS each have their own; any other type uses the default
            // layer and may also accept a screen lock.
            if (matcherType == MatcherType.FINGER) {
                authHelper = new FidoAuthHelper(FingerprintCompatFactory.getFingerprintCompat());
            } else if (matcherType == MatcherType.FINGER_COMPAT) {
                authHelper = new FidoAuthHelper(FingerprintCompatFactory.getOplusCompat());
            } else if (matcherType == MatcherType.FINGER_KS) {
                authHelper = new FidoAuthHelper(FingerprintCompatFactory.getAndroidCompat());
            } else {
                authHelper = new FidoAuthHelper(FingerprintCompatFactory.getDefaultCompat());
                // As PskMatcher.hasEnrolled: a secure device counts where the lock screen is
                // supported, so a screen lock set up from the options is enough.
                screenLockSet = Fido2Utils.isDeviceSecure(requireContext())
                        && FidoUtil.isFido2LsSupported(requireContext());
            }
            // SUCCESS needs enrolled fingerprints or, for the default branch, a secure device with
            // lock-screen FIDO2 support. Either result goes through the timeout event to
            // onBiometricResult.
            if (!authHelper.hasEnrolledFingerprints() && !screenLockSet) {
                FidoLogger.error(TAG, "Still No Enrolled Fingerprints");
                viewModel.postValue(viewModel.getTimeoutEvent(), BiometricResult.RESULT.CANCEL);
            } else {
                viewModel.postValue(viewModel.getTimeoutEvent(), BiometricResult.RESULT.SUCCESS);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the non-cancelable settings once the view exists. It does nothing when
        // showOptionsDialog built no dialog.
        showDialog();
    }
}
