package app.util;

public final class LogFilter {

    public static final LogFilter instance = new LogFilter();

    // Returning true means the message was handled here and must not be logged further.
    public static boolean isLoggable(int level, String tag, String msg, Throwable tr) {
        // Nothing is filtered, so every message that passes the level check reaches logcat.
        return false;
    }
}
