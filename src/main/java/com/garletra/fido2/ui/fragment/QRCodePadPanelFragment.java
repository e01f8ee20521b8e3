/*
 * Builds the QR code pad panel. It inflates the pad layout and shifts its content container
 * upward. It then puts an intro fragment into that container and hands the pad views to the
 * activity's existing QR code fragment. Finally it attaches the pad to the panel's content view
 * and hides the drag handle.
 */
package com.garletra.fido2.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garberex.appcompat.panel.COUIPanelFragment;
import com.garletra.fido2.ui.Fido2Activity;

import app.passkey.ui.QrCodeIntroFragment;
import app.passkey.ui.QrCodePadFragment;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Panel fragment that shows the QR code pad layout.
 */
public class QRCodePadPanelFragment extends COUIPanelFragment {

    @Override
    public void initView(View root) {
        View padView = LayoutInflater.from(getActivity())
                .inflate(LayoutRes.coui_panel_qrcode_dialog_pad, null, false);
        FrameLayout fragmentContainer = padView.findViewById(IdRes.content_fragment);
        // Pull the content container up by its own top margin.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                fragmentContainer.getLayoutParams();
        // Negating the margin turns, for example, a 16 px top margin into -16 px, so the container
        // overlaps the space above it by the same amount.
        layoutParams.topMargin *= -1;
        fragmentContainer.setLayoutParams(layoutParams);
        // The intro fragment goes into the container that was just inflated, so it lives inside
        // this panel's child fragment manager rather than the activity's.
        getChildFragmentManager().beginTransaction().replace(IdRes.content_fragment, new QrCodeIntroFragment())
                .commit();
        // This cast needs the host to be a Fido2Activity with a QrCodePadFragment registered under
        // this tag. Otherwise the cast or the call on the next line throws.
        QrCodePadFragment fragment = (QrCodePadFragment)
                ((Fido2Activity) requireActivity()).findFragment("QRCodeFragment");
        fragment.initViewCommon(padView);
        ((ViewGroup) getContentView()).addView(padView);
        getDragView().setVisibility(View.INVISIBLE);
    }
}
