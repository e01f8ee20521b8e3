/*
 * Handles the runtime permission result for BleCachedFragment. A grant resumes the fragment's
 * flow: it reconnects when a connection was already started, otherwise it queries the cache again.
 * A denial shows a PermissionDialog listing the denied permissions.
 */
package app.passkey.ui;

import app.util.FidoLogger;

import fido.PermissionManager;

import java.util.List;

import ui.dialog.PermissionDialog;

public class BleCachedPermissionCallback implements PermissionManager.PermissionCallback {
    private final BleCachedFragment fragment;

    public BleCachedPermissionCallback(BleCachedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGranted() {
        FidoLogger.info(BleCachedFragment.TAG, "onPermissionGranted");
        // Same branch rule as BleCachedFragment.onPermissionGranted, read from the fragment's view
        // model.
        if (fragment.bleCacheViewModel.isBleEnabled()) {
            fragment.startBleExecute(fragment.bleCacheViewModel.getDevice());
        } else {
            fragment.startBleQueryCache();
        }
    }

    @Override
    public void onDenied(List<String> deniedList) {
        FidoLogger.info(BleCachedFragment.TAG, "onPermissionDenied");
        PermissionDialog.newInstance(deniedList.toArray(new String[0]),
                false, 1)
                .show(fragment.requireActivity().getSupportFragmentManager(), "PermissionDialogFragment");
    }
}
