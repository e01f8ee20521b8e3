package app.display;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/**
 * Utility class used for night mode.
 * Declared abstract so that it is not instantiated.
 */
public abstract class NightModeUtils {
    public static boolean isNightMode(Context context) {
        // Only the night bits of uiMode are compared, so both UNDEFINED and NO give false.
        return Configuration.UI_MODE_NIGHT_YES == (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK);
    }

    public static void setForceDarkAllowed(View view, boolean allow) {
        view.setForceDarkAllowed(allow);
    }
}
