/*
 * Stand-in for the vendor UI library's panel page: a drag handle above a content frame; a subclass
 * fills the content in initView.
 */
package com.garberex.appcompat.panel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class COUIPanelFragment extends Fragment {

    private View dragView;

    private FrameLayout contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        dragView = new View(requireContext());
        dragView.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (32 * density), (int) (4 * density));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(dragView, params);
        contentView = new FrameLayout(requireContext());
        root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    public void initView(View root) {
    }

    public View getContentView() {
        return contentView;
    }

    public View getDragView() {
        return dragView;
    }
}
