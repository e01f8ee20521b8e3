// Stand-in for the UAF client SDK's token manager (com.garletra.android.framework.service): the authenticators known on this device.
// SettingsTab reaches instance(Activity) and tokens(String) by reflection.
package com.garletra.android.framework.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class TokenManager {
    private static TokenManager instance;
    private final List<IAuthenticatorUIAdapter> tokens = new ArrayList<>();

    public static synchronized TokenManager instance(Activity activity) {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    /** Makes an authenticator known (the SDK does this when an authenticator service registers). */
    public synchronized void add(IAuthenticatorUIAdapter token) {
        tokens.add(token);
    }

    /** The authenticators whose token id contains filter ("" for all). */
    public synchronized List<IAuthenticatorUIAdapter> tokens(String filter) {
        List<IAuthenticatorUIAdapter> result = new ArrayList<>();
        for (IAuthenticatorUIAdapter token : tokens) {
            if (token.serviceName().flattenToString().contains(filter)) {
                result.add(token);
            }
        }
        return result;
    }
}
