/*
 * Screen shown while a USB authenticator is used. It asks the hosting activity to set up USB as
 * soon as it is attached, and it offers switching to BLE, NFC or the local authenticator. Options
 * the activity reports as unsupported are hidden, and the remaining lifecycle callbacks only log.
 */
package com.garletra.fido2.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garletra.fido2.client.fido2_client.R;
import app.util.FidoLogger;

public class UsbFragment extends BaseFragment {
    private static final String TAG = "UsbFragment";

    private View root;

    private LinearLayout llBle;
    private LinearLayout llNfc;
    private LinearLayout llFinger;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FidoLogger.debug(TAG, "onAttach");

        // Runs after super.onAttach, so the activity is available and USB setup starts before any
        // view exists; it runs again each time the fragment is attached.
        getFidoActivity().initUsb();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.usb_fragment, null, false);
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
        llNfc = (LinearLayout) root.findViewById(R.id.ll_nfc);
        llNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchNfc();
            }
        });
        llFinger = (LinearLayout) root.findViewById(R.id.ll_finger);
        llFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().handleLocalAsync();
            }
        });

        // Same local-option rule as the other screens; there is no USB option here because this is
        // the USB screen.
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
        if (!getFidoActivity().supportNfc()) {
            llNfc.setVisibility(View.GONE);
        }
    }

    private void initData() {

    }

    /**
     * Teardown only logs; nothing set up by initUsb is released here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FidoLogger.debug(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FidoLogger.debug(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FidoLogger.debug(TAG, "onDetach");
    }

}
