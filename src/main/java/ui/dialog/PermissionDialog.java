/*
 * Builds an alert whose title and message are chosen from the permission names passed in, and
 * whose two buttons both end in close(). newInstance stores the permissions, the finish flag and
 * the request code in the fragment's arguments, and each callback reads them back with
 * requireArguments rather than keeping fields.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fido.PermissionManager;

import app.util.FidoLogger;

import resources.StringRes;

import widget.AlertDialogBuilder;

/**
 * Tells the user which permissions were denied (location, or nearby Bluetooth devices) and offers
 * the app's settings page. With finishActivity the host activity ends when the dialog closes.
 */
public class PermissionDialog extends BaseDialogFragment {
    private static final String TAG = "PermissionDialog";

    /**
     * requestCode is only read back when the user picks the settings button, and is handed to
     * openAppSettings.
     */
    public static PermissionDialog newInstance(String[] permissions, Boolean finishActivity, int requestCode) {
        Bundle args = new Bundle();
        args.putStringArray("permissions", permissions);
        args.putBoolean("finishActivity", finishActivity);
        args.putInt("requestCode", requestCode);
        PermissionDialog dialog = new PermissionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateDialog");
        boolean location = false;
        // A single name containing "LOCATION" switches to the location texts. For example,
        // {ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT} shows the location dialog, while
        // {BLUETOOTH_SCAN, BLUETOOTH_CONNECT} shows the connect one.
        for (String permission : requireArguments().getStringArray("permissions")) {
            location |= permission.contains("LOCATION");
        }
        return new AlertDialogBuilder(requireActivity())
                .setTitleRes(location ? StringRes.ble_permission_location : StringRes.ble_permission_connect)
                .setMessage(location ? StringRes.ble_permission_location_1 : StringRes.ble_permission_connect_1)
                .setNegativeButton(StringRes.cancel, this::onCancelClicked)
                .setPositiveButton(StringRes.go_to_manage, this::onManageClicked)
                .create();
    }

    private void onManageClicked(DialogInterface dialogInterface, int which) {
        // The settings page is opened before the dialog closes, so requireArguments still finds
        // the stored code.
        new PermissionManager().openAppSettings(this, requireArguments().getInt("requestCode"));
        close();
    }

    private void onCancelClicked(DialogInterface dialogInterface, int which) {
        close();
    }

    private void close() {
        dismiss();
        // Cancel and settings take the same path, so the host activity ends after either button
        // whenever the flag was true.
        if (requireArguments().getBoolean("finishActivity")) {
            requireActivity().finish();
        }
    }
}
