// Stand-in for the account SDK's date helper (vendor SDK, not on Maven): the day (yyyyMMdd) of a time.
package timeutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtil {
    private final String dayCode;

    private TimeUtil(long time) {
        this.dayCode = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
    }

    public static TimeUtil of(long time) {
        return new TimeUtil(time);
    }

    public String getDayCode() {
        return dayCode;
    }
}
