/*
 * Forwards event maps to TrackUtil through a lazily created singleton. getInstance uses
 * double-checked locking on a volatile field, so the Context of the first call is the one kept.
 * Each track call first runs sendAppInfo, which initializes TrackUtil once with the app's version
 * name, label and package name, then sets the static initialized flag so that later calls return
 * at once.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Map;

import track.AppConfig;
import track.TrackUtil;

public class TrackHelper {

    public static volatile TrackHelper instance;

    public Context context;

    public static boolean initialized;

    public TrackHelper(Context context) {
        // Only the application context is kept, which lives as long as the process.
        this.context = context.getApplicationContext();
    }

    public static TrackHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (TrackHelper.class) {
                if (instance == null) {
                    instance = new TrackHelper(context);
                }
            }
        }
        return instance;
    }

    public synchronized void sendAppInfo(Context context) {
        if (initialized) {
            return;
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String packageName = applicationInfo.packageName;

        PackageManager pm = context.getPackageManager();
        String applicationTag = pm.getApplicationLabel(applicationInfo).toString();

        PackageManager packageManager = context.getPackageManager();
        String appVersion = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, the version stays an empty string.
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        AppConfig appConfig = new AppConfig.Builder()
                .appVersion(appVersion)
                .appName(applicationTag)
                .packageName(packageName).build();

        TrackUtil.init(context, "YOUR_TRACK_APP_ID", appConfig);
        initialized = true;
    }

    public void track(Map map) {
        sendAppInfo(context);
        // Maps without an event_id are dropped, and a non-String event_id throws
        // ClassCastException. The whole map, event_id included, is sent as event data.
        String eventId = (String) map.get("event_id");
        if (eventId != null) {
            TrackUtil.onEvent(context, "YOUR_TRACK_APP_ID", "10000", eventId, map);
            FidoLogger.debug("TrackHelper", "upload track: " + map);
        }
    }
}
