// Stand-in for the account SDK's log helper (vendor SDK, not on Maven): writes to android.util.Log.
// s() carries sensitive data and is written at verbose level only.
package com.platform.usercenter.common.util;

import android.util.Log;

public final class AcLogUtil {
    private AcLogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void s(String tag, String msg) {
        Log.v(tag, msg);
    }
}
