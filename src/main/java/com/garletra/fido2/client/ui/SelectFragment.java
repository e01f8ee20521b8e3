/*
 * Lets the user pick a transport for the FIDO2 operation: the local authenticator, BLE, NFC or
 * USB, hiding any the hosting activity reports as unsupported. NFC, USB and local choices go
 * straight to the activity. BLE first passes a runtime-permission check through the activity's
 * PermissionManage and switches only once the permissions are held; otherwise a dialog explaining
 * the permission is shown.
 */
package com.garletra.fido2.client.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.utils.PermissionManage;
import app.util.FidoLogger;

public class SelectFragment extends BaseFragment {
    private static final String TAG = "SelectFragment";

    private View root;

    protected LinearLayout llFinger;
    protected LinearLayout llBle;
    protected LinearLayout llNfc;
    protected LinearLayout llUsb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.select_fragment, null, false);
        initView();
        return root;
    }

    private void initView() {
        llFinger = (LinearLayout) root.findViewById(R.id.ll_finger);
        llFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().handleLocalAsync();
            }
        });

        llBle = (LinearLayout) root.findViewById(R.id.ll_ble);
        llBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBleFragment();
            }
        });
        llNfc = (LinearLayout) root.findViewById(R.id.ll_nfc);
        llNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchNfc();
            }
        });

        llUsb = (LinearLayout) root.findViewById(R.id.ll_usb);
        llUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchUsb();
            }
        });

        // Same local-option rule as the other transport screens: hidden unless supported and
        // requested, and during an authentication also hidden when no local auth is available.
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
        if (!getFidoActivity().supportUsb()) {
            llUsb.setVisibility(View.GONE);
        }

    }

    private void switchBleFragment() {
        PermissionManage permissionManage = getFidoActivity().getPermissionManage();
        // With permission already held the switch is immediate; otherwise the result arrives later
        // in the lambda below.
        if (permissionManage.checkBleConnect(getFidoActivity())) {
            getFidoActivity().switchBle();
        } else {
            boolean isRequest = permissionManage.requestBleConnect(permissionMap -> {
                FidoLogger.info(TAG, "switchBleFragment permission result");
                for (String permission : permissionMap.keySet()) {
                    // The first denied permission ends the loop without switching, and the switch
                    // happens only when every entry is granted; an empty result map therefore also
                    // switches.
                    if (!permissionMap.get(permission)) {
                        FidoLogger.error(TAG, "permission DENIED");
                        // A false rationale flag after a denial usually means the user chose not
                        // to be asked again, so the explanatory dialog is shown instead of relying
                        // on another request.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            showPermissionDialog();
                        }
                        return;
                    }
                }
                getFidoActivity().switchBle();
            });
            // A false return means no request was started, so the dialog is shown at once rather
            // than waiting for the lambda.
            if (!isRequest) {
                showPermissionDialog();
            }
        }
    }

    private void showPermissionDialog() {
        int res;
        // From Android 12 (API 31) BLE needs the Bluetooth connect permission, while earlier
        // versions tie BLE scanning to location permission, so the text matches the platform's
        // requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            res = R.string.ble_permission_connect;
        } else {
            res = R.string.ble_permission_location;
        }
        getFidoActivity().showPermissionDialog(res);
    }
}
