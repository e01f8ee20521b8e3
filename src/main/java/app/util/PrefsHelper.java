/*
 * Reads and writes one private SharedPreferences file named "config". Each method opens it from
 * its Context only while the static prefs is still null, and every later call reuses that
 * instance, whatever context it is given.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsHelper {

    public static SharedPreferences prefs;

    public static void remove(Context context, String name) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(name);
        // apply writes to disk asynchronously and returns at once.
        editor.apply();
    }

    public static String getString(Context context, String name, String def) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return prefs.getString(name, def);
    }

    public static boolean contains(Context context, String name) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return prefs.contains(name);
    }

    public static void putString(Context context, String name, String value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // commit writes on the calling thread and blocks until done; its success result is
        // discarded.
        prefs.edit().putString(name, value).commit();
    }
}
