// Stand-in for the account network library's package helper (vendor SDK, not on Maven).
package com.platform.account.net.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtils {
    private PackageUtils() {
    }

    /** 0 when the package is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return (int) context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
