/*
 * Hosts a loading dialog inside a plain fragment. Once the view is inflated, showDialog builds a
 * non-cancelable dialog with the safety verification text and starts its progress animation, and
 * onDestroyView dismisses it. The dialog field is the only handle to the dialog, and both
 * showDialog and dismissDialog go through it.
 */
package ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.oplus.anim.EffectiveAnimationView;

import app.passkey.ui.BaseFragment;

import app.util.FidoLogger;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import widget.LoadingDialogBuilder;

public class LoadingDialogFragment extends BaseFragment {
    private static final String TAG = "LoadingDialogFragment";
    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        return inflater.inflate(LayoutRes.fido, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showDialog();
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info(TAG, "onDestroyView");
        this.dismissDialog();
        super.onDestroyView();
    }

    public void showDialog() {
        FidoLogger.info(TAG, "showDialog");
        // Dismissing first means a repeated call replaces the current dialog instead of leaving an
        // earlier one on screen.
        this.dismissDialog();
        LoadingDialogBuilder builder = new LoadingDialogBuilder(this.requireActivity(), this.getString(StringRes.safety_verify));
        this.dialog = builder.build();
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        EffectiveAnimationView loadingView = this.dialog.findViewById(IdRes.progress);
        // The progress view may be absent from the built dialog, and in that case no animation is
        // started.
        if (null != loadingView) {
            loadingView.playAnimation();
        }
    }

    public void dismissDialog() {
        if (null != this.dialog) {
            this.dialog.dismiss();
            // Clearing the field turns later calls into no-ops, such as the call from
            // onDestroyView after a dialog was already dismissed.
            this.dialog = null;
        }
    }
}
