/*
 * Stand-in for the vendor UI library's bottom-sheet dialog, over AppCompatDialog (Material is not
 * available): a panel at the bottom of the window with a drag handle above the content.
 */
package com.garberex.appcompat.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

public class COUIBottomSheetDialog extends AppCompatDialog {

    private final COUIBottomSheetBehavior behavior = new COUIBottomSheetBehavior(this);

    private final DragableLinearLayout panel;

    private final FrameLayout container;

    private boolean showInMaxHeight;

    public COUIBottomSheetDialog(Context context, int theme) {
        super(context, theme);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        panel = new DragableLinearLayout(context);
        container = new FrameLayout(context);
        panel.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.setBackgroundColor(Color.WHITE);
        super.setContentView(panel);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void setContentView(View view) {
        container.removeAllViews();
        container.addView(view);
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(getLayoutInflater().inflate(layoutResId, container, false));
    }

    public COUIBottomSheetBehavior getBehavior() {
        return behavior;
    }

    public void setDraggable(boolean draggable) {
        behavior.setDraggable(draggable);
    }

    /** With true the panel takes the whole height of the window. */
    public void setIsShowInMaxHeight(boolean maxHeight) {
        showInMaxHeight = maxHeight;
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    maxHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public boolean isShowInMaxHeight() {
        return showInMaxHeight;
    }

    public void setPanelBackground(Drawable background) {
        panel.setBackground(background);
    }

    public void setPanelBackgroundTintColor(int color) {
        panel.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /** The vendor sheet animates the navigation bar colour after closing; no such bar animation here. */
    public void setExecuteNavColorAnimAfterDismiss(boolean animate) {
    }

    /** Colour the navigation bar gets once the sheet is closed. */
    public void setFinalNavColorAfterDismiss(int color) {
        setOnDismissListener(dialog -> {
            if (getOwnerActivity() != null) {
                getOwnerActivity().getWindow().setNavigationBarColor(color);
            }
        });
    }

    /** With true the panel ignores touches outside it (it handles them itself). */
    public void setIsHandlePanel(boolean handle) {
        setCanceledOnTouchOutside(!handle);
    }

    public DragableLinearLayout getDragableLinearLayout() {
        return panel;
    }

    public void hideDragView() {
        panel.getDragView().setVisibility(View.GONE);
    }

    /** Closes the sheet; there is no slide-out animation to skip. */
    public void dismiss(boolean animated) {
        dismiss();
    }

    /**
     * The panel: a drag handle on top of the content.
     */
    public static class DragableLinearLayout extends LinearLayout {

        private final View dragView;

        public DragableLinearLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            dragView = new View(context);
            dragView.setBackgroundColor(Color.LTGRAY);
            float density = context.getResources().getDisplayMetrics().density;
            LayoutParams params = new LayoutParams((int) (32 * density), (int) (4 * density));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = (int) (8 * density);
            addView(dragView, params);
        }

        public View getDragView() {
            return dragView;
        }
    }
}
