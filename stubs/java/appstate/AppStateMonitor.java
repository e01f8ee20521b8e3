// Stand-in for the account SDK's app-state helper (vendor SDK, not on Maven): whether this process
// is in the foreground, from ActivityManager's view of it.
package appstate;

import android.app.ActivityManager;

public final class AppStateMonitor {
    private static final AppStateMonitor INSTANCE = new AppStateMonitor();

    public static AppStateMonitor getInstance() {
        return INSTANCE;
    }

    public boolean isForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
