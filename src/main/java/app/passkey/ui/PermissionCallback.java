/*
 * Passes permission results from PermissionManager back to BleScanFragment. A grant retries the
 * stored device when the scan model's ble-enabled flag is set, or otherwise restarts the scan. A
 * denial shows a permission dialog for the denied names on the fragment's activity.
 */
package app.passkey.ui;

import app.util.FidoLogger;

import fido.PermissionManager;

import java.util.List;

import ui.dialog.PermissionDialog;

public class PermissionCallback implements PermissionManager.PermissionCallback{
    private final BleScanFragment fragment;

    public PermissionCallback(BleScanFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public void onGranted() {
        FidoLogger.info("BleScanFragment", "onPermissionGranted");
        if(fragment.scanViewModel.isBleEnabled()){
            fragment.startBleExecute(fragment.scanViewModel.getDevice());
        }else {
            fragment.startBleQueryScan();
        }
    }

    @Override
    public void onDenied(List<String> permissions) {
        FidoLogger.info("BleScanFragment", "onPermissionDenied");
        PermissionDialog permissionDialog = PermissionDialog.newInstance(permissions.toArray(new String[0]), false, 1);
        permissionDialog.show(fragment.requireActivity().getSupportFragmentManager(), "PermissionDialogFragment");
    }
}
