// Stand-in for the account network library's package names (vendor SDK, not on Maven).
package com.platform.account.net.utils;

import com.platform.usercenter.common.constants.AcConstants;

public final class AppPackages {
    private AppPackages() {
    }

    public static String getAccountPackageName() {
        return AcConstants.getPackageNameNewUserCenterXor8();
    }
}
