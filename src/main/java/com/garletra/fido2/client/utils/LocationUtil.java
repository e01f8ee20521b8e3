/*
 * Reports whether device location is switched on, using a different check for each platform level:
 * the LocationManager flag from API 28, the secure location-mode setting from API 19, and
 * otherwise the list of allowed location providers. Each branch logs which path it took.
 */
package com.garletra.fido2.client.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.util.FidoLogger;

public class LocationUtil
{
    private static final String TAG = "LocationUtil";
    
    public static boolean isLocationEnabled(Context aCtx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            FidoLogger.info(TAG, "28");
            LocationManager locationManager = (LocationManager)aCtx.getSystemService(Context.LOCATION_SERVICE);
            boolean isEnable = locationManager.isLocationEnabled();
            FidoLogger.info(TAG, "Enable:" + isEnable);
            return isEnable;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            FidoLogger.info(TAG, "Enable 19");
            try
            {
                int mode = Settings.Secure.getInt(aCtx.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Zero is the off mode. Every other mode counts as enabled, and a missing setting
                // is logged and treated as off.
                return (mode == 0) ? false : true;
            }
            catch (Settings.SettingNotFoundException e)
            {
                FidoLogger.errorWithCause(TAG, "setting not found", e);
                return false;
            }
        }
        else
        {
            FidoLogger.info(TAG, "Enable else");
            String enabledProviders = Settings.Secure.getString(aCtx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list means no provider is allowed, so location is reported
            // as off.
            return !TextUtils.isEmpty(enabledProviders);
        }
    }
}
