/*
 * Routes tagged log messages at four levels, adding the prefix "fido2_" to every tag. Once init
 * has created the shared Nogger, every call goes straight to it, and the level field and LogFilter
 * are bypassed. Before that, a call is dropped when it is below level, then offered to LogFilter,
 * then written with android.util.Log, split into 4000-character chunks when longer. The four
 * *WithCause methods share this flow and differ only in the priority used; the plain variants pass
 * a null cause.
 */
package app.util;

import android.util.Log;

import com.heytap.log.Nogger;
import com.heytap.log.Settings;

public abstract class FidoLogger {

    /**
     * Minimum android.util.Log priority written while no Nogger exists; the default INFO drops
     * debug messages. It is volatile so a change made on one thread is seen by others.
     */
    public static volatile int level = Log.INFO;
    /**
     * Set by init; while non-null it receives every message, unfiltered.
     */
    public static Nogger logger;

    public static void debug(String tag, String msg) {
        debugWithCause(tag, msg, null);
    }

    public static void debugWithCause(String tag, String msg, Throwable tr) {
        if (logger != null) {
            if (tr != null) {
                // The cause is appended through its toString, so only the exception's class and
                // message are logged, not its stack trace.
                msg += ": " + tr;
            }
            logger.d("fido2_" + tag, msg);
            return;
        }
        if (level > Log.DEBUG) {
            return;
        }
        if (LogFilter.isLoggable(Log.DEBUG, "fido2_" + tag, msg, tr)) {
            return;
        }

        // Appending only after LogFilter lets the filter see the message and the cause separately.
        if (tr != null) {
            msg += ": " + tr;
        }

        // Messages longer than 4000 characters are split so that each Log call stays within that
        // size. next is the end of the current chunk and current is its start; for a
        // 9000-character message the chunks are 0–4000, 4000–8000 and 8000–9000, while length
        // falls 9000, 5000, 1000, 0.
        int length = msg.length();
        if (length <= 4000) {
            Log.d("fido2_" + tag, msg);
        } else {
            int next = 0;
            int current = 0;
            do {
                next += length > 4000 ? 4000 : length;
                length -= next - current;
                Log.d("fido2_" + tag, msg.substring(current, next));
                current += 4000;
            } while (length > 0);
        }
    }

    public static void error(String tag, String msg) {
        errorWithCause(tag, msg, null);
    }

    public static void errorWithCause(String tag, String msg, Throwable tr) {
        if (logger != null) {
            if (tr != null) {
                msg += ": " + tr;
            }
            logger.e("fido2_" + tag, msg);
            return;
        }
        if (level > Log.ERROR) {
            return;
        }
        if (LogFilter.isLoggable(Log.ERROR, "fido2_" + tag, msg, tr)) {
            return;
        }

        if (tr != null) {
            msg += ": " + tr;
        }

        int length = msg.length();
        if (length <= 4000) {
            Log.e("fido2_" + tag, msg);
        } else {
            int next = 0;
            int current = 0;
            do {
                next += length > 4000 ? 4000 : length;
                length -= next - current;
                Log.e("fido2_" + tag, msg.substring(current, next));
                current += 4000;
            } while (length > 0);
        }
    }

    public static void info(String tag, String msg) {
        infoWithCause(tag, msg, null);
    }

    public static void infoWithCause(String tag, String msg, Throwable tr) {
        if (logger != null) {
            if (tr != null) {
                msg += ": " + tr;
            }
            logger.i("fido2_" + tag, msg);
            return;
        }
        if (level > Log.INFO) {
            return;
        }
        if (LogFilter.isLoggable(Log.INFO, "fido2_" + tag, msg, tr)) {
            return;
        }

        if (tr != null) {
            msg += ": " + tr;
        }

        int length = msg.length();
        if (length <= 4000) {
            Log.i("fido2_" + tag, msg);
        } else {
            int next = 0;
            int current = 0;
            do {
                next += length > 4000 ? 4000 : length;
                length -= next - current;
                Log.i("fido2_" + tag, msg.substring(current, next));
                current += 4000;
            } while (length > 0);
        }
    }

    /**
     * Creates the Nogger once and re-runs its init with each new settings. A null settings or
     * context is only logged, not rejected, and after the first call every FidoLogger method
     * forwards to the Nogger.
     */
    public static void init(Settings settings) {
        if (settings == null || settings.getContext() == null) {
            Log.e("fido2_", "init log context or setting is null !!");
        }
        if (logger == null) {
            logger = new Nogger();
        }
        logger.init(settings);
    }

    public static void warn(String tag, String msg) {
        warnWithCause(tag, msg, null);
    }

    public static void warnWithCause(String tag, String msg, Throwable tr) {
        if (logger != null) {
            if (tr != null) {
                msg += ": " + tr;
            }
            logger.w("fido2_" + tag, msg);
            return;
        }
        if (level > Log.WARN) {
            return;
        }
        if (LogFilter.isLoggable(Log.WARN, "fido2_" + tag, msg, tr)) {
            return;
        }

        if (tr != null) {
            msg += ": " + tr;
        }

        int length = msg.length();
        if (length <= 4000) {
            Log.w("fido2_" + tag, msg);
        } else {
            int next = 0;
            int current = 0;
            do {
                next += length > 4000 ? 4000 : length;
                length -= next - current;
                Log.w("fido2_" + tag, msg.substring(current, next));
                current += 4000;
            } while (length > 0);
        }
    }
}
