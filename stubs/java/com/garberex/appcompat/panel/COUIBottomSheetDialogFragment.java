/*
 * Stand-in for the vendor UI library's bottom-sheet dialog fragment: a COUIBottomSheetDialog that
 * holds one main panel fragment. The two floats (corner radius in dp, dim amount) shape the vendor
 * sheet; the dim amount is applied to the window.
 */
package com.garberex.appcompat.panel;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialogFragment;

public class COUIBottomSheetDialogFragment extends AppCompatDialogFragment {

    private final float dimAmount;

    private COUIPanelFragment mainPanelFragment;

    private final int containerId = View.generateViewId();

    public COUIBottomSheetDialogFragment(float cornerRadius, float dimAmount) {
        this.dimAmount = dimAmount;
    }

    public void setMainPanelFragment(COUIPanelFragment fragment) {
        mainPanelFragment = fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        COUIBottomSheetDialog dialog = new COUIBottomSheetDialog(requireContext(), getTheme());
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(dimAmount);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(requireContext());
        frame.setId(containerId);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mainPanelFragment != null && savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(containerId, mainPanelFragment).commit();
        }
    }

    public COUIBottomSheetDialog getBottomSheetDialog() {
        return (COUIBottomSheetDialog) getDialog();
    }

    public void dismiss(boolean animated) {
        dismiss();
    }
}
