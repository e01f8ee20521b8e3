package screen;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

/**
 * Physical screen size in pixels (the whole display, not the app window) and its dp conversion.
 */
public abstract class ScreenDpUtil {
    public static int getScreenWidthPx(Context context) {
        return getScreenBounds(context).width();
    }

    public static int getScreenHeightPx(Context context) {
        return getScreenBounds(context).height();
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    private static Rect getScreenBounds(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        return windowManager.getMaximumWindowMetrics().getBounds();
    }
}
