// Stand-in for the account SDK's time formatter (vendor SDK, not on Maven).
package w7;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeFormatHelper {
    private TimeFormatHelper() {
    }

    public static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }
}
