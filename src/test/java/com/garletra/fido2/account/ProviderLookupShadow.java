package com.garletra.fido2.account;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric answers PackageManager.resolveContentProvider(String, int) but not the API 33
 * ComponentInfoFlags form the account SDK calls (BinderProvider, AccountPackageHelper); this
 * shadow answers the latter like the former.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ProviderLookupShadow extends ShadowApplicationPackageManager {

    @Implementation
    protected ProviderInfo resolveContentProvider(String name, PackageManager.ComponentInfoFlags flags) {
        return resolveContentProvider(name, (int) flags.getValue());
    }
}
