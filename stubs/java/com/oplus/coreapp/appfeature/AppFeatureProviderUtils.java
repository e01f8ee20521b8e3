// Stand-in for the vendor app-feature provider (com.oplus.coreapp.appfeature): d() answers whether
// a feature is enabled. The real one queries the vendor's content provider; here the feature is
// read from Settings.Global under the same name (unset: off).
package com.oplus.coreapp.appfeature;

import android.content.ContentResolver;
import android.provider.Settings;

public class AppFeatureProviderUtils {
    public static boolean d(ContentResolver resolver, String feature) {
        return Settings.Global.getInt(resolver, feature, 0) == 1;
    }
}
