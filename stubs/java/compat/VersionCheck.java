// Stand-in for the vendor compat library's API level check: throws when the vendor OS SDK level
// (taken from OplusBuild, here the Android SDK level) is below the level an API needs.
package compat;

import com.oplus.os.OplusBuild;

public final class VersionCheck {
    private VersionCheck() {
    }

    public static void check(int minimum) {
        if (OplusBuild.VERSION.SDK_VERSION < minimum) {
            throw new UnsupportedOperationException("needs vendor SDK level " + minimum);
        }
    }
}
