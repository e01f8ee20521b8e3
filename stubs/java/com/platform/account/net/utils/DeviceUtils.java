// Stand-in for the account network library's region check (vendor SDK, not on Maven): a device set
// to a region other than China is overseas.
package com.platform.account.net.utils;

import android.content.Context;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isOverseaRegion(Context context) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        return !country.isEmpty() && !"CN".equalsIgnoreCase(country);
    }
}
