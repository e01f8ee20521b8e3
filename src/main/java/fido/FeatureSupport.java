/*
 * Reports feature support unconditionally: isSupported always returns true, whatever context is
 * passed.
 */
package fido;

import android.content.Context;

public abstract class FeatureSupport {
    public static boolean isSupported(Context context) {
        return true;
    }
}
