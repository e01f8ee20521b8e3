/*
 * Offers to reuse a Bluetooth LE authenticator whose address was cached earlier, with options to
 * pair another device or switch to fingerprint, NFC or USB. After the view is inflated, the code
 * checks the Bluetooth connect permission and requests it if missing, then asks the user to turn
 * Bluetooth on if the adapter is off. Once both are in place, handle() reads the cached address
 * and passes a bonded device to the host's handleBleAsync. With no cache it goes to the scan
 * screen, and with an unbonded device it clears the cache and returns to selection. Every
 * transport switch is delegated to the hosting FidoActivity.
 */
package com.garletra.fido2.client.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.Fido2Cache;
import com.garletra.fido2.client.utils.PermissionManage;
import app.util.FidoLogger;

/**
 * BleCachedFragment
 *
 */
public class BleCachedFragment extends BaseFragment {

    private static final String TAG = "BleCachedFragment";

    /**
     * Matches the enable-Bluetooth prompt's result in onActivityResult; other request codes are
     * ignored there.
     */
    private static final int REQUEST_CODE_ENABLE = 101;

    private TextView tvHint1;
    private TextView tvHintStart;
    private TextView tvOtherPair;
    private ViewGroup vgFinger;
    private ViewGroup vgNfc;
    private ViewGroup vgUsb;

    /**
     * Set in initBle before handle() runs, so handle() must only be reached through initBle or the
     * enable result.
     */
    private BluetoothAdapter adapter;

    /**
     * Both are filled only when a cache entry exists.
     */
    private String cacheAddress;

    private BluetoothDevice targetDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.debug(TAG, "onCreateView this:" + this.toString());
        View view = initView(inflater);
        initData();
        return view;
    }

    /**
     * initialize view
     */
    private View initView(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.ble_cached_fragment, null, false);
        tvHint1 = view.findViewById(R.id.tv_ble_hint1);
        tvHintStart = view.findViewById(R.id.iv_hint2_start);
        tvOtherPair = view.findViewById(R.id.btn_other_pair);
        tvOtherPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BLE work is ended before switching, so a connection to the cached device does
                // not keep running during a fresh scan.
                getFidoActivity().finishBle();
                getFidoActivity().switchBleScan();
            }
        });

        vgFinger = view.findViewById(R.id.ll_finger);
        vgFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().finishBle();
                getFidoActivity().handleLocalAsync();
            }
        });
        vgNfc = view.findViewById(R.id.ll_nfc);
        vgNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchNfc();
            }
        });
        vgUsb = view.findViewById(R.id.ll_usb);
        vgUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFidoActivity().switchUsb();
            }
        });

        // Fingerprint is hidden if local auth is unsupported or not requested, and for an
        // authentication request also when hasLocalAuth() is false.
        if (!getFidoActivity().supportLocal() || !getFidoActivity().requestLocal()) {
            vgFinger.setVisibility(View.GONE);
        } else {
            if (getFidoActivity().isAuth() && !getFidoActivity().hasLocalAuth()) {
                vgFinger.setVisibility(View.GONE);
            }
        }

        if (!getFidoActivity().supportNfc()) {
            vgNfc.setVisibility(View.GONE);
        }

        if (!getFidoActivity().supportUsb()) {
            vgUsb.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * initialize data
     */
    private void initData() {
        PermissionManage permissionManage = getFidoActivity().getPermissionManage();
        // With the permission already granted, Bluetooth setup starts at once; otherwise the
        // callback below decides.
        if (permissionManage.checkBleConnect(getFidoActivity())) {
            initBle();
        } else {
            boolean request = permissionManage.requestBleConnect(resultMap -> {
                FidoLogger.info(TAG, "initData permission result");
                // One denied entry is enough to return to selection and stop, so initBle runs only
                // when every permission in the map was granted.
                for (String permission : resultMap.keySet()) {
                    if (!resultMap.get(permission).booleanValue()) {
                        FidoLogger.error(TAG, "permission DENIED");
                        getFidoActivity().switchSelect();
                        // When the system will not explain the permission again, the app's own
                        // dialog is shown instead.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            showPermissionDialog();
                        }
                        return;
                    }
                }
                initBle();
            });
            // A false return means no request was started, so the dialog is shown directly.
            if (!request) {
                showPermissionDialog();
            }
        }
    }

    private void initBle() {
        FidoLogger.debug(TAG, "initBle");
        adapter = BluetoothAdapter.getDefaultAdapter();
        boolean enabled = adapter.isEnabled();
        // An off adapter triggers the system enable prompt, and handle() then runs from
        // onActivityResult instead of here.
        if (!enabled) {
            Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btIntent, REQUEST_CODE_ENABLE);
        } else {
            handle();
        }
    }

    private void handle() {
        boolean isCache = Fido2Cache.isBleCache(getActivity());
        if (isCache) {
            FidoLogger.info(TAG, "cached");
            cacheAddress = Fido2Cache.getBleCache(getActivity());
            targetDevice = adapter.getRemoteDevice(cacheAddress);
            FidoLogger.info(TAG, "cached device bond state:" + targetDevice.getBondState());
            // Only a bonded device is used; an unbonded one leaves a stale address, which is
            // deleted before returning to selection.
            boolean isBonded = targetDevice.getBondState() == BluetoothDevice.BOND_BONDED;
            if (!isBonded) {
                FidoLogger.debug(TAG, "already unbonded!");
                Fido2Cache.deleteBleCache(getActivity());
                getFidoActivity().switchSelect();
                return;
            }
            tvHintStart.setText(targetDevice.getName());
            // The hint names the requesting relying party when one is known, else falls back to a
            // generic text.
            if (getFidoActivity().getRequestRp() != null) {
                tvHint1.setText(getString(R.string.ble_cached_hint1, getFidoActivity().getRequestRp()));
            } else {
                tvHint1.setText(getString(R.string.ble_cached_hint1_no_origin));
            }
            getFidoActivity().handleBleAsync(targetDevice, null, false);
        } else {
            FidoLogger.info(TAG, "no cache!");
            getFidoActivity().switchBleScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ENABLE) {
            // Any result other than OK, such as the user declining, sends the flow back to
            // selection.
            if (resultCode == Activity.RESULT_OK) {
                handle();
            } else {
                getFidoActivity().switchSelect();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FidoLogger.debug(TAG, "onDestroyView this:" + this.toString());
        // Ending BLE here covers every way of leaving this screen, not only the buttons that call
        // finishBle themselves.
        getFidoActivity().finishBle();
    }

    /**
     * Loading animation
     * @param loading Whether it is loading
     */
    private void loading(boolean loading) {
        FidoLogger.debug(TAG, "loading this:" + this.toString());
        if (getFidoActivity() != null) {
            FidoLogger.debug(TAG, "loading activity null!");
            getFidoActivity().showLoading(loading);
        }
    }

    /**
     * Display permission dialog
     */
    private void showPermissionDialog() {
        int resId;
        // From Android 12 Bluetooth connections need the connect permission, while earlier
        // versions need location, so the dialog text follows the platform level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resId = R.string.ble_permission_connect;
        } else {
            resId = R.string.ble_permission_location;
        }
        getFidoActivity().showPermissionDialog(resId);
    }

}
