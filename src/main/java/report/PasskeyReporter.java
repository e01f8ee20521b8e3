package report;

import android.content.Context;
import android.os.SystemClock;

import app.util.TrackHelper;

import java.util.HashMap;

/**
 * Tracks one passkey export, import or delete call as an event: the operation, its duration from
 * the given uptime start, the item count and the outcome. Like the TrackHelper wrappers, the
 * static methods do nothing when the reporter is null.
 */
public class PasskeyReporter {

    public final Context context;

    public PasskeyReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void reportExport(PasskeyReporter reporter, long startTime, int count,
                                    boolean isSuccess, int errCode, String errMsg) {
        if (reporter != null) {
            reporter.report("export", startTime, count, isSuccess, errCode, errMsg);
        }
    }

    public static void reportImport(PasskeyReporter reporter, long startTime, int count,
                                    boolean isSuccess, int errCode, String errMsg) {
        if (reporter != null) {
            reporter.report("import", startTime, count, isSuccess, errCode, errMsg);
        }
    }

    public static void reportDelete(PasskeyReporter reporter, long startTime, int count,
                                    boolean isSuccess, int errCode, String errMsg) {
        if (reporter != null) {
            reporter.report("delete", startTime, count, isSuccess, errCode, errMsg);
        }
    }

    public void report(String operation, long startTime, int count, boolean isSuccess, int errCode,
                       String errMsg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event_id", "10013");
        params.put("passkey_operation", operation);
        params.put("passkey_time", String.valueOf(SystemClock.uptimeMillis() - startTime));
        params.put("passkey_count", String.valueOf(count));
        params.put("passkey_success", String.valueOf(isSuccess));
        params.put("passkey_err_code", String.valueOf(errCode));
        // An exception without a message is recorded as "".
        params.put("passkey_err_msg", errMsg == null ? "" : errMsg);
        TrackHelper.getInstance(context).track(params);
    }
}
