/*
 * First screen of the flow. It shows a hint naming the relying party the activity is handling, and
 * a Next button that moves to the transport selection screen.
 */
package com.garletra.fido2.client.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garletra.fido2.client.fido2_client.R;

public class StartFragment extends BaseFragment {
    private static final String TAG = "StartFragment";

    private View root;

    private TextView tvHint;
    private Button btnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.start_fragment, null, false);
        initView();
        return root;
    }

    private void initView() {
        tvHint = (TextView) root.findViewById(R.id.tv_start_hint);
        btnNext = (Button) root.findViewById(R.id.btn_start_next);

        // The relying party value is formatted into start_hint1, so it appears only where that
        // string resource has a format placeholder.
        tvHint.setText(getString(R.string.start_hint1, getFidoActivity().getRequestRp()));

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchSelect();
            }
        });

    }

}
