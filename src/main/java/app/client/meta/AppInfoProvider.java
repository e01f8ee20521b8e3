/*
 * Supplies device and app metadata through DeviceInfoProvider. The user device ID and push ID are
 * null and the instant version is empty. Package name, version code and the "/name/package" path
 * come from a Context, via PackageUtils for the name and version code.
 */
package app.client.meta;

import android.content.Context;

import app.pkg.PackageUtils;
import app.deviceinfo.DeviceInfoProvider;
import app.fido2.AbstractFido2Application;

public class AppInfoProvider implements DeviceInfoProvider {

    @Override
    public String userDeviceID() {
        return null;
    }

    @Override
    public String pushId() {
        return null;
    }

    @Override
    public String instantVerson() {
        return "";
    }

    @Override
    public String fromPkg(Context context) {
        return context.getPackageName();
    }

    @Override
    public int fromPkgVersion(Context context, String packageName) {
        // The version code is looked up for the given package name, which need not be the calling
        // app's own package.
        return PackageUtils.getVersionCode(context, packageName);
    }

    @Override
    public String extApp() {
        // Yields "/<app name>/<package name>"; AbstractFido2Application.appContext must be set first.
        return "/" + PackageUtils.getAppName(AbstractFido2Application.appContext) + "/" + AbstractFido2Application.appContext.getPackageName();
    }
}
