// Stand-in for the account network library's brand check (vendor SDK, not on Maven).
package com.platform.account.net.utils;

import android.os.Build;

public final class BrandConfig {
    public static final boolean isOnePlus = "oneplus".equalsIgnoreCase(Build.BRAND);

    private BrandConfig() {
    }
}
