package app.client.meta;

import android.content.Context;

import app.pkg.PackageUtils;
import app.context.AppContextHolder;

public class AppInfoProvider implements ClientInfo {

    @Override
    public String userDeviceID() {
        // Callers get null here, but an empty string from instantVerson.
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
    public int fromPkgVersion(Context context, String s) {
        return PackageUtils.getVersionCode(context, s);
    }

    @Override
    public String extApp() {
        // Yields "/<app name>/<package name>"; AppContextHolder.appContext must be set first.
        return "/" + PackageUtils.getAppName(AppContextHolder.appContext) + "/" + AppContextHolder.appContext.getPackageName();
    }
}
