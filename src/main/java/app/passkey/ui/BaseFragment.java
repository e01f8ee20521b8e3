/*
 * Shared base for the passkey screen fragments. Requests to add, hide or remove fragments go
 * through the hosting BaseActivity's fragmentHelper, and the base also shows the loading and PIN
 * dialogs. observeViewModels wires LiveData events from the activity-wide Fido2ActivityViewModel
 * and a per-screen TimeoutViewModel to these helpers. Results chosen in the UI go back through the
 * ResultCallback objects that the TimeoutViewModel holds, each under its own getter. Every
 * observer is bound to the view lifecycle owner, so it is dropped when the fragment's view is
 * destroyed.
 */
package app.passkey.ui;

import androidx.fragment.app.Fragment;

import com.garletra.fido2.ui.Fido2Activity;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;

import fido.client.Fido2Processor;

import java.util.List;

import base.BaseActivity;
import base.FidoActivityUtils;

import ui.dialog.LoadingDialogFragment;
import dialogs.PinBlockDialogFragment;
import ui.dialog.PinErrorDialogFragment;

import app.passkey.viewmodel.TimeoutViewModel;

import app.util.FidoLogger;

public abstract class BaseFragment extends Fragment {

    /**
     * The instanceof check also fails when the fragment is detached, because getActivity() then
     * returns null. In that case the request is only logged and nothing is added.
     */
    public void addFragment(Fragment fragment, String tag) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).fragmentHelper.addFragment(fragment, tag);
        } else {
            FidoLogger.error("BaseFragment", "addFragment: not attach a activity");
        }
    }

    /**
     * As with addFragment, the hide only happens when the host is a BaseActivity. The tag should
     * be the one the fragment was added under.
     */
    public void hideFragment(String tag) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).fragmentHelper.hideFragment(tag);
        } else {
            FidoLogger.error("BaseFragment", "hideFragment: not attach a activity");
        }
    }

    public void removeFragment(String tag) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) requireActivity()).fragmentHelper.removeFragment(tag);
        } else {
            FidoLogger.error("BaseFragment", "removeFragment: not attach a activity");
        }
    }

    /**
     * A new dialog is created on each call and shown on the activity's fragment manager under a
     * fixed tag. requireActivity throws if the fragment is not attached.
     */
    public final void showPinError(Boolean startCountdown) {
        new PinErrorDialogFragment().show(
                requireActivity().getSupportFragmentManager(), "PinErrorDialogFragment");
    }

    public final void showPinBlock(Object reason) {
        new PinBlockDialogFragment().show(
                requireActivity().getSupportFragmentManager(), "PinBlockDialogFragment");
    }

    /**
     * The credentials are stored in the activity-wide view model before the selection screen is
     * added, so they are already set when CredentialSelectFragment is created.
     */
    public final void onCredentialsLoaded(Fido2ActivityViewModel activityViewModel, List credentials) {
        activityViewModel.setExternalViews(credentials);
        addFragment(new CredentialSelectFragment(), "CredentialSelectFragment");
    }

    /**
     * Each notify method completes a different callback stored in the TimeoutViewModel: a String
     * goes to getAuthResponse, a Boolean to getSecondaryAuthResponse and an Integer to
     * getListAuthResponse. When the matching callback is null, the result is dropped.
     */
    public static void notifyStringResult(TimeoutViewModel pinViewModel, String result) {
        Fido2Processor.ResultCallback cb = pinViewModel.getAuthResponse();
        if (cb != null) {
            cb.onResult(result);
        }
    }

    public static void notifyBoolResult(TimeoutViewModel pinViewModel, Boolean result) {
        Fido2Processor.ResultCallback cb = pinViewModel.getSecondaryAuthResponse();
        if (cb != null) {
            cb.onResult(result);
        }
    }

    public static void notifyIntResult(TimeoutViewModel pinViewModel, Integer result) {
        Fido2Processor.ResultCallback cb = pinViewModel.getListAuthResponse();
        if (cb != null) {
            cb.onResult(result);
        }
    }

    /**
     * An invalid PIN starts the view model's timeout with 1000, and a valid one adds the loading
     * fragment. dismissLoading later removes that fragment by the same tag.
     */
    public final void handlePinResult(TimeoutViewModel secProcessViewModel, Boolean valid) {
        if (!valid) {
            secProcessViewModel.startTimeout(1000);
        } else {
            showLoading();
        }
    }

    /**
     * Runs the view model's timeoutTask directly on the calling thread, if one is set.
     */
    public static void runCallback(TimeoutViewModel secProcessViewModel, final Boolean granted) {
        final Runnable r = secProcessViewModel.timeoutTask;
        if (r != null) {
            r.run();
        }
    }

    public void showLoading() {
        FidoLogger.info("BaseFragment", "showLoading");
        addFragment(new LoadingDialogFragment(), "LoadingDialogFragment");
    }

    /**
     * The timeout is stopped first, then the fragment that showLoading added under
     * "LoadingDialogFragment" is removed.
     */
    public final void dismissLoading(TimeoutViewModel secProcessViewModel) {
        FidoLogger.info("BaseFragment", "dismissLoading");
        secProcessViewModel.stopTimeout();
        removeFragment("LoadingDialogFragment");
    }

    public Fido2Activity getFido2Activity() {
        return FidoActivityUtils.getFido2Activity(this);
    }

    /**
     * Moves from the loading state to PIN entry: the timeout is stopped and the loading fragment
     * removed before PinFragment is added.
     */
    public final void handlePinSuccess(TimeoutViewModel secProcessViewModel, Object callback) {
        dismissLoading(secProcessViewModel);
        addFragment(new PinFragment(), "PinFragment");
    }

    /**
     * Activity events (close-loading, prepare-loading, user-selected) complete the pending
     * callbacks. Screen events (auth, failure, pairing, cancel, list) drive the loading, PIN and
     * credential-selection UI. Permission events run the stored timeout task.
     */
    public void observeViewModels(Fido2ActivityViewModel activityViewModel,
                                  TimeoutViewModel secProcessViewModel) {
        secProcessViewModel.getAuthEvent().observe(
                getViewLifecycleOwner(), cb -> handlePinSuccess(secProcessViewModel, cb));
        activityViewModel.getCloseLoadingEvent().observe(
                getViewLifecycleOwner(), res -> notifyStringResult(secProcessViewModel, (String) res));
        secProcessViewModel.getFailureEvent().observe(
                getViewLifecycleOwner(), valid -> handlePinResult(secProcessViewModel, (Boolean) valid));
        secProcessViewModel.getPairingEvent().observe(
                getViewLifecycleOwner(), startCountdown -> showPinError((Boolean) startCountdown));
        activityViewModel.getPrepareLoadingEvent().observe(
                getViewLifecycleOwner(), loading -> notifyBoolResult(secProcessViewModel, (Boolean) loading));
        secProcessViewModel.getCancelEvent().observe(
                getViewLifecycleOwner(), reason -> showPinBlock(reason));
        activityViewModel.getPermissionRequestEvent().observe(
                getViewLifecycleOwner(), granted -> runCallback(secProcessViewModel, (Boolean) granted));
        secProcessViewModel.getListEvent().observe(
                getViewLifecycleOwner(), cds -> onCredentialsLoaded(activityViewModel, (List) cds));
        activityViewModel.getUserSelectedEvent().observe(
                getViewLifecycleOwner(), cb -> notifyIntResult(secProcessViewModel, (Integer) cb));
    }

}
