/*
 * Wraps the Activity Result permission API for Bluetooth runtime permissions. registerLauncher
 * must run first, binding a RequestMultiplePermissions launcher to an activity; requestPermissions
 * then stores one pending callback and launches the dialog, and onPermissionResult splits the
 * result into granted or denied and hands it to that callback once. release unregisters the
 * launcher and drops any pending callback.
 */
package fido;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.FidoLogger;

import app.permission.PermissionChecker;

public class PermissionManager {

    public final String[] scanPermissions = new String[]{android.Manifest.permission.BLUETOOTH_SCAN};

    public final String[] connectPermissions = new String[]{android.Manifest.permission.BLUETOOTH_CONNECT};

    public final String[] scanAndConnectPermissions = new String[]{
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT
    };

    public final String[] advertisePermissions = new String[]{android.Manifest.permission.BLUETOOTH_ADVERTISE};

    public ActivityResultLauncher<String[]> multiLauncher;

    public PermissionCallback callback;

    /**
     * An empty array counts as not granted; otherwise each permission must pass both the
     * permission and the app-op check.
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        if (permissions.length == 0) return false;
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermissionAndOp(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens this app's system settings page so the user can grant permissions by hand; a missing
     * activity or a failed start is swallowed silently.
     */
    public void openAppSettings(Fragment fragment, int requestCode) {
        try {
            FidoLogger.debug("PermissionManage", "openAppSettingDetail");
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + fragment.requireActivity().getPackageName());
            intent.setData(uri);
            fragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    public void registerLauncher(ComponentActivity activity) {
        // The Activity Result API expects registration before the activity is started, so call
        // this early, e.g. in onCreate.
        multiLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),this::onPermissionResult);
    }

    /**
     * Returns false without storing the callback if no launcher is registered; a second request
     * before the first result replaces the earlier callback.
     */
    public boolean requestPermissions(String[] permissions, PermissionCallback callback) {
        if (multiLauncher == null) {
            FidoLogger.error("PermissionManage", "requestPermission mMultipleLauncher is null");
            return false;
        }
        this.callback = callback;
        multiLauncher.launch(permissions);
        return true;
    }

    public final void onPermissionResult(Map<String, Boolean> permissionResults) {
        if (callback == null) return;
        List<String> deniedPermission = new ArrayList<>();
        for (String permission : permissionResults.keySet()) {
            if (Boolean.FALSE.equals(permissionResults.get(permission))) {
                FidoLogger.error("PermissionManage", "permission DENIED");
                deniedPermission.add(permission);
            }
        }
        // The callback is cleared before it runs, so it fires once per request and may itself
        // start a new request.
        PermissionCallback pending = callback;
        callback = null;
        if (deniedPermission.isEmpty()) {
            pending.onGranted();
        } else {
            pending.onDenied(deniedPermission);
        }
    }

    public void release() {
        if (multiLauncher != null) {
            multiLauncher.unregister();
            multiLauncher = null;
        }
        callback = null;
    }

    public interface PermissionCallback {

        void onGranted();

        void onDenied(List<String> deniedList);
    }
}
