/*
 * Screen shown while an NFC authenticator is used. It offers switching to BLE, USB or the local
 * authenticator, and on creation it sends the user to the system NFC settings when NFC is present
 * but turned off. Each option calls back into the hosting activity, which also decides which
 * options are visible.
 */
package com.garletra.fido2.client.ui;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garletra.fido2.client.fido2_client.R;

public class NfcFragment extends BaseFragment {
    private static final String TAG = "StartFragment";

    private View root;

    private LinearLayout llBle;
    private LinearLayout llUsb;
    private LinearLayout llFinger;

    private NfcAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.nfc_fragment, null, false);
        initView();
        initData();
        return root;
    }

    private void initView() {
        llBle = (LinearLayout) root.findViewById(R.id.ll_ble);
        llBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchBle();
            }
        });
        llUsb = (LinearLayout) root.findViewById(R.id.ll_usb);
        llUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchUsb();
            }
        });
        llFinger = (LinearLayout) root.findViewById(R.id.ll_finger);
        llFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().handleLocalAsync();
            }
        });

        // The local option shows only when it is both supported and requested; during an
        // authentication it also needs local auth to be available, and in every other case it is
        // hidden.
        if (!getFidoActivity().supportLocal() || !getFidoActivity().requestLocal()) {
            llFinger.setVisibility(View.GONE);
        } else {
            if ((getFidoActivity().isAuth() && !getFidoActivity().hasLocalAuth())) {
                llFinger.setVisibility(View.GONE);
            }
        }

        if (!getFidoActivity().supportBle()) {
            llBle.setVisibility(View.GONE);
        }
        if (!getFidoActivity().supportUsb()) {
            llUsb.setVisibility(View.GONE);
        }

    }

    private void initData() {
        // A null adapter means the device has no NFC, so nothing is opened; only an existing but
        // disabled adapter leads to the settings screen.
        adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter != null && !adapter.isEnabled()) {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
