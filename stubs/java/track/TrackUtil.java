// Stand-in for the vendor track SDK (track.TrackUtil): the real one uploads events to the vendor's
// statistics server. Here init and each event are written to the log (tag "TrackUtil").
package track;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TrackUtil {
    public static void init(Context context, String appId, AppConfig appConfig) {
        Log.i("TrackUtil", "init " + appId + " " + appConfig);
    }

    public static void onEvent(Context context, String appId, String categoryId, String eventId, Map map) {
        Log.i("TrackUtil", "event " + appId + "/" + categoryId + "/" + eventId + ": " + map);
    }
}
