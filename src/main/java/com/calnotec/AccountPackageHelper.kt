/*
 * Finds the package name of the account app and reads its version code, keeping the name in a
 * process-wide field once found. getAccountPackageName tries three sources in turn: the package
 * behind BinderProvider's content provider, the package that resolves the fixed open-provider
 * authority, and then a fixed list of candidate names checked with isPackageInstalled.
 * getAccountPackageVersion looks up that name and falls back to 0 on any failure.
 */
package com.calnotec

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.platform.usercenter.common.constants.AcConstants
import app.util.FidoLogger

object AccountPackageHelper {
    /**
     * Null means no lookup has finished yet; any non-null value, even the empty string, makes
     * later calls return it at once.
     */
    private var cachedPackageName: String? = null

    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        return try {
            // A null packageName throws at the !! and is caught like an uninstalled package, so
            // both give false.
            context.packageManager.getPackageInfo(packageName!!, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun getAccountPackageName(context: Context): String {
        cachedPackageName?.let {
            return it
        }
        var applicationContext = context.applicationContext
        // 优先从ContentProvider取包名
        BinderProvider.getProviderPackage(applicationContext)?.let {
            cachedPackageName = it
            return it
        }
        // 通过查找AMS组件包名获取
        val providerInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.packageManager.resolveContentProvider(
                "com.usercenter.authorities.provider.open",
                PackageManager.ComponentInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            applicationContext.packageManager.resolveContentProvider(
                "com.usercenter.authorities.provider.open",
                0
            )
        }
        // A resolved provider package is cached and returned, so the install checks below are
        // skipped.
        providerInfo?.packageName?.let {
            val packageName = it
            cachedPackageName = packageName
            return packageName
        }
        // 依次判断以下包名是否存在
        cachedPackageName =
            when {
                isPackageInstalled(
                    applicationContext,
                    AcConstants.getPackageNameNewUserCenterXor8()
                ) -> AcConstants.getPackageNameNewUserCenterXor8()
                isPackageInstalled(
                    applicationContext,
                    AcConstants.getHTPackageName()
                ) -> AcConstants.getHTPackageName()
                isPackageInstalled(
                    applicationContext,
                    AcConstants.getGreenPackageName()
                ) -> AcConstants.getGreenPackageName()
                isPackageInstalled(
                    applicationContext,
                    AcConstants.PACKAGE_NAME_OPUSERCENTER
                ) -> AcConstants.PACKAGE_NAME_OPUSERCENTER
                isPackageInstalled(
                    applicationContext,
                    AcConstants.PACKAGE_NAME_OPS_ACCOUNT
                ) -> AcConstants.PACKAGE_NAME_OPS_ACCOUNT
                isPackageInstalled(
                    applicationContext,
                    AcConstants.getPackageNameNewAccountUserCenterXor8()
                ) -> AcConstants.getPackageNameNewAccountUserCenterXor8()
                else -> ""
            }
        // Cannot fail, because the when above always assigns a non-null value.
        return cachedPackageName!!
    }

    @JvmStatic
    fun getAccountPackageVersion(context: Context): Int {
        val accountPackageName = getAccountPackageName(context)
        val packageManager: PackageManager = context.packageManager
        // Any exception from the lookup, such as an unknown package name, is logged and yields 0.
        return try {
            val info = packageManager.getPackageInfo(accountPackageName, 0)
            info.versionCode
        } catch (e: Exception) {
            FidoLogger.error("AcApkUtils", "getAccountPkgVersion failed! exception: $e")
            0
        }
    }
}
