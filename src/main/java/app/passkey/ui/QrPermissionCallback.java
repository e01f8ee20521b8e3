/*
 * Carries permission results back to a QrCodeFragment. A grant reloads the QR code, and a denial
 * shows PermissionDialog with the denied permission names on the fragment's activity.
 */
package app.passkey.ui;

import fido.PermissionManager;

import java.util.List;

import ui.dialog.PermissionDialog;

import app.util.FidoLogger;

public class QrPermissionCallback implements PermissionManager.PermissionCallback {
    private final QrCodeFragment fragment;

    public QrPermissionCallback(QrCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGranted() {
        FidoLogger.info("QRCodeFragment", "onPermissionGranted");
        this.fragment.loadQrCode();
    }

    @Override
    public void onDenied(List deniedPermissions) {
        FidoLogger.info("QRCodeFragment", "onPermissionDenied");
        // The raw List is copied into a String array; toArray with an empty array allocates one of
        // the right size.
        PermissionDialog.newInstance((String[]) deniedPermissions.toArray(new String[0]), Boolean.FALSE, 0)
                .show(this.fragment.requireActivity().getSupportFragmentManager(), "PermissionDialogFragment");
    }
}
