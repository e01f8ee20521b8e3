// Stand-in for the account SDK's environment helper (vendor SDK, not on Maven): the calling app's
// package and version, and the basic info sent with each request to the account app.
package com.platform.usercenter.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AcEnvUtil {
    private AcEnvUtil() {
    }

    /** Who asks: the calling app and the business app id and key, filled in by the caller. */
    public static class BasicInfoBean {
        public String packageName;
        public String versionName;
        public int versionCode;
        public String bizAppId;
        public String bizAppKey;
    }

    public static BasicInfoBean getBasicInfo(Context context) {
        BasicInfoBean bean = new BasicInfoBean();
        bean.packageName = getPackageName(context);
        bean.versionName = getAppVersionName(context);
        bean.versionCode = getAppVersionCode(context);
        return bean;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
