/*
 * Checks and requests the Bluetooth runtime permissions. It uses BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT on API 31 and up, and ACCESS_FINE_LOCATION below that. A caller first
 * registers the launcher against a ComponentActivity. A request method then stores its callback
 * and launches the system permission dialog, and the launcher's result hands the permission map to
 * that stored callback. After unRegister, requests return false until the launcher is registered
 * again.
 */
package com.garletra.fido2.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.util.FidoLogger;

import java.util.Map;

public class PermissionManage
{
    private static final String TAG = "PermissionManage";
    /**
     * Callback for the request in flight. A second request made before the first result arrives
     * overwrites it, so only the latest caller is answered.
     */
    private ActivityResultCallback<Map<String, Boolean>> mResultCallback;
    /**
     * Null until registerForActivityResult runs and null again after unRegister. The request
     * methods check it and return false while it is null.
     */
    private ActivityResultLauncher<String[]> mMultipleLauncher;
    
    /**
     * The AndroidX Activity Result API requires this registration before the activity reaches
     * STARTED, so call it early, for example in onCreate.
     */
    public void registerForActivityResult(ComponentActivity aActivity)
    {
        mMultipleLauncher = aActivity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                                                                result -> {
                                                                    // The callback is one-shot: it is cleared before
                                                                    // delivery, so a result with no pending request is
                                                                    // dropped and a request made from the result stands.
                                                                    if(mResultCallback != null) {
                                                                        ActivityResultCallback<Map<String, Boolean>> pending = mResultCallback;
                                                                        mResultCallback = null;
                                                                        pending.onActivityResult(result);
                                                                    }
                                                                });
    }

    public void unRegister()
    {
        if(mMultipleLauncher != null)
        {
            mMultipleLauncher.unregister();
            mMultipleLauncher = null;
        }
    }

    /**
     * Returns true only if the single permission needed to connect is granted: BLUETOOTH_CONNECT
     * on API 31 and up, ACCESS_FINE_LOCATION below.
     */
    public boolean checkBleConnect(Context aContext)
    {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            permission = Manifest.permission.BLUETOOTH_CONNECT;
        }
        if (ContextCompat.checkSelfPermission(aContext, permission) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        return true;
    }

    /**
     * On API 31 and up, scan and connect must both be granted, and either one missing gives false.
     * Below API 31, fine location alone decides.
     */
    public boolean checkBleScanConnect(Context aContext)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (ContextCompat.checkSelfPermission(aContext,
                                                  Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(aContext,
                                                  Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        else
        {
            if (ContextCompat.checkSelfPermission(aContext,
                                                  Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the same permission that checkBleConnect tests. Returning true means the dialog was
     * launched, not that the permission was granted. The grant arrives later in aCallback as a map
     * from permission name to result.
     */
    public boolean requestBleConnect(ActivityResultCallback<Map<String, Boolean>> aCallback)
    {
        String[] permissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
        }
        else
        {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }

        if(mMultipleLauncher == null) {
            FidoLogger.error(TAG, "requestBleConnect mMultipleLauncher is null");
            return false;
        }

        // The callback is stored before launching so the result lambda finds it when the answer
        // comes back.
        mResultCallback = aCallback;
        mMultipleLauncher.launch(permissions);
        
        return true;
    }

    /**
     * Same flow as requestBleConnect, but on API 31 and up it asks for both scan and connect,
     * matching checkBleScanConnect.
     */
    public boolean requestBleScanConnect(ActivityResultCallback<Map<String, Boolean>> aCallback)
    {
        String[] permissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        else
        {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }

        if(mMultipleLauncher == null) {
            FidoLogger.error(TAG, "requestBleScanConnect mMultipleLauncher is null");
            return false;
        }
        
        mResultCallback = aCallback;
        mMultipleLauncher.launch(permissions);
        return true;
    }


    /**
     * Opens the system details screen for this app, addressed by a package: URI, where a user can
     * grant permissions that were denied. Any failure to start it is printed and swallowed.
     */
    public void openAppSettingDetail(Activity aActivity)
    {
        try
        {
            FidoLogger.debug(TAG, "openAppSettingDetail");
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + aActivity.getPackageName()));
            aActivity.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
