// Stand-in for the vendor log SDK's logger (com.heytap.log): writes through android.util.Log.
package com.heytap.log;

import android.util.Log;

public class Nogger {

    private int level = Log.VERBOSE;

    public void init(Settings settings) {
        if (settings != null) {
            level = settings.getConsoleLogLevel();
        }
    }

    public void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
