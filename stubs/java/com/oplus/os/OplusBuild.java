// Stand-in for the vendor OS build info (com.oplus.os.OplusBuild): the OS version is taken from
// the Android SDK level, since there is no vendor ROM here.
package com.oplus.os;

import android.os.Build;

public class OplusBuild {
    public static class VERSION {
        public static final int SDK_VERSION = Build.VERSION.SDK_INT;
    }

    public static int getOplusOSVERSION() {
        return Build.VERSION.SDK_INT;
    }
}
