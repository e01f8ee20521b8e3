package app.passkey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import anim.EntranceAnimations;

import app.passkey.viewmodel.IntentViewModel;

import com.garletra.fido2.ui.model.ActivityViewModel;
import com.garletra.fido2.ui.model.AuthenticatorActivityViewModel;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;
import com.garletra.fido2.ui.view.ProtectAnimationLayout;

import app.util.FidoLogger;

import resources.StringRes;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

/**
 * ProtectFragment
 * this class is fragment to display text and image
 * when create credential or open credential successed
 */
public class ProtectFragment extends BaseFragment {
    
    /**
     * Shown after a credential is created or opened; Complete posts the stored result to the
     * activity's view model.
     */
    private static final String TAG = "ProtectFragment";
    
    public IntentViewModel protectViewModel;
    
    public ActivityViewModel activityViewModel;

    /**
     * get ProtectFragment instance
     * @param intent intent which is result when operation is successed
     * @param code byte which is result when operation is successed
     * @param isFastPay boolean value is fastpay or not
     * @param fromQrActivity boolean value from qr or not
     * @return ProtectFragment instance
     */
    public static ProtectFragment newInstance(Intent intent, Byte code, boolean isFastPay,
            boolean fromQrActivity) {
        // A null intent or code is left out of the arguments.
        Bundle args = new Bundle();
        args.putBoolean("isFastPay", isFastPay);
        args.putBoolean("fromQRActivity", fromQrActivity);

        if (intent != null) {
            args.putParcelable("intentResp", intent);
        }

        if (code != null) {
            args.putByte("byteResp", code);
        }

        ProtectFragment fragment = new ProtectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called to do initial creation of a fragment.
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     * this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        protectViewModel = new ViewModelProvider(this).get(IntentViewModel.class);
        if (getArguments() != null) {
            // isFastPay becomes fastPay, which picks the open texts; fromQRActivity becomes
            // fromQrActivity, which picks the model type.
            protectViewModel.setFastPay(getArguments().getBoolean("isFastPay"));
            protectViewModel.setFromQrActivity(getArguments().getBoolean("fromQRActivity"));
            protectViewModel.setResultIntent(getArguments().getParcelable("intentResp"));
           // With no "byteResp" argument, getByte yields 0, so the stored code is 0 rather than
           // null.
           protectViewModel.setCode( getArguments().getByte("byteResp"));

        }
        
        // The model type here must match the casts in proceedWithResult, which use the same
        // isFromQrActivity check.
        if (protectViewModel.isFromQrActivity()) {
            activityViewModel
                    = new ViewModelProvider(requireActivity()).get(AuthenticatorActivityViewModel.class);
        } else {
            activityViewModel
                    = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        return inflater.inflate(LayoutIds.se_chip_protect, container, false);
    }

    /**
     * Called immediately after onCreateView has returned, but before
     * any saved state has been restored in to the view.
     * @param view      The View returned by onCreateView
     * @param savedInstanceState If the fragment is being re-created
     *                   from a previous saved state, this is the state.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // fastPay selects the open_* texts; otherwise the create_* texts are used.
        String headerText = getString(protectViewModel.isFastPay()
                ? StringRes.open_success : StringRes.create_success);
        String protectHint = getString(protectViewModel.isFastPay()
                ? StringRes.open_success_content : StringRes.create_success_content);
        String shieldHint = getString(protectViewModel.isFastPay()
                ? StringRes.open_shied_content : StringRes.create_shied_content);
        TextView headText = view.findViewById(ViewIds.header_text);
        // Each view is optional; a layout without it is skipped.
        if (headText != null) {
            headText.setText(headerText);
        }
        TextView hintText = view.findViewById(ViewIds.hint_text);
        if (hintText != null) {
            hintText.setText(protectHint);
        }
        ProtectAnimationLayout protectView = view.findViewById(ViewIds.enroll_protect_anim);
        //set protecreated hint content
        if (protectView != null) {
            protectView.setProtectHint(shieldHint);
            protectView.playShieldAnimation();
        }
        Button completeButton = view.findViewById(ViewIds.btn_complete);
        if (completeButton != null) {
            completeButton.setOnClickListener(this::onCompleteClick);
            // Entrance animations run only on a fresh start, not again after recreation.
            if (savedInstanceState == null) {
                EntranceAnimations.animateButton(completeButton);
            }
        }

        View root = view.findViewById(ViewIds.layout_with_anim);
        if (root != null && savedInstanceState == null) {
            EntranceAnimations.animateLayout(root);
        }
    }

    public final void onCompleteClick(View v) {
        // remove itself
        removeFragment("ProtectFragment");
        // send the result
        proceedWithResult();
    }
    
    /**
     *
     * proceed with the intent/code result when operation successed
     */
    private void proceedWithResult() {
        if (protectViewModel.isFromQrActivity()) {
            // The fromQrActivity path posts the byte code to the AuthenticatorActivityViewModel completed
            // event.
            final Byte resultByte = protectViewModel.getCode();
            AuthenticatorActivityViewModel scanActivityViewModel = (AuthenticatorActivityViewModel) activityViewModel;
           scanActivityViewModel.postValue(scanActivityViewModel.getCompletedEvent(), resultByte);
        } else {
            // The other path posts the intent, which is null when none was passed to newInstance.
            final Intent resultIntent = protectViewModel.getResultIntent();
            Fido2ActivityViewModel fidoActivityViewModel = (Fido2ActivityViewModel) activityViewModel;
     fidoActivityViewModel.postValue(fidoActivityViewModel.getCompletedEvent(), resultIntent);
    }
        
    }
}
