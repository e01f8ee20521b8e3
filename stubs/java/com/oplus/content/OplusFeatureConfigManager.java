// Stand-in for the vendor OS feature list (com.oplus.content.OplusFeatureConfigManager): the
// vendor features are read here as system features of the package manager, which the host sets.
package com.oplus.content;

import app.fido2.AbstractFido2Application;

public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String feature) {
        return AbstractFido2Application.getAppContext().getPackageManager().hasSystemFeature(feature);
    }
}
