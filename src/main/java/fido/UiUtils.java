/*
 * Static UI helpers for unit conversions, device-type checks and small view tweaks. The tablet and
 * fold flags are read once through hasOplusFeature when the class loads, and isFoldableScreen
 * caches its settings lookup in foldableCache; getAnimationRawId and isLargeScreen rely on the
 * responsive-size thresholds of COUIResponsiveUtils.
 */
package fido;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.TextView;

import app.display.NightModeUtils;

import screen.ScreenDpUtil;

import com.garberex.appcompat.grid.COUIResponsiveUtils;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.coreapp.appfeature.AppFeatureProviderUtils;

import java.lang.reflect.Field;

import app.util.FidoLogger;

public abstract class UiUtils {

    public static final boolean tablet = checkTablet();

    public static final boolean fold = checkFold();

    public static Boolean foldableCache = null;

    /**
     * The float product is truncated, not rounded: 3 dp at density 2.75 gives 8.25, returned as 8.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Appends a size suffix and then a theme suffix, and looks the name up as a raw resource, e.g.
     * "loading" on a medium screen in night mode becomes loading_medium_dark; an absent resource
     * yields 0.
     */
    public static int getAnimationRawId(Context context, String name) {
        Context appContext = context.getApplicationContext();
        boolean isNight = NightModeUtils.isNightMode(appContext);
        int screenWidthDp = appContext.getResources().getConfiguration().screenWidthDp;
        if (COUIResponsiveUtils.isLargeScreenDp(screenWidthDp)) {
            name += "_large";
        } else if (COUIResponsiveUtils.isMediumScreenDp(screenWidthDp)) {
            name += "_medium";
        } else {
            name += "_small";
        }
        if (isNight) {
            name += "_dark";
        } else {
            name += "_light";
        }
        FidoLogger.info("UiUtil", "getAnimationRawId: " + name);
        return appContext.getResources().getIdentifier(name, "raw", appContext.getPackageName());
    }

    public static boolean hasOplusFeature(String feature) {
        // Probing the class first lets devices without the Oplus framework get false instead of a
        // missing-class error.
        try {
            Class.forName("com.oplus.content.OplusFeatureConfigManager");
        } catch (ClassNotFoundException e) {
            FidoLogger.error("UiUtil", "com.oplus.content.OplusFeatureConfigManager not found");
            return false;
        }
        boolean result = OplusFeatureConfigManager.getInstance().hasFeature(feature);
        FidoLogger.debug("UiUtil", "hasOplusFeature " + feature + " " + result);
        return result;
    }

    public static boolean checkFold() {
        return hasOplusFeature("oplus.hardware.type.fold");
    }

    public static boolean isFoldableScreen(Context context) {
        // The settings query runs once and is cached for the life of the process; the fold
        // hardware flag is ORed in afterwards.
        if (foldableCache == null) {
            foldableCache = AppFeatureProviderUtils.d(context.getContentResolver(), "com.android.settings.foldable_screen");
        }
        String sIsFoldableScreen = String.valueOf(foldableCache);
        boolean sIsFold = fold;
        FidoLogger.info("UiUtil", "sIsFoldableScreen:" + sIsFoldableScreen + " sIsFold:" + sIsFold);
        return foldableCache || fold;
    }

    public static boolean isLargeScreen(Context context, Configuration configuration, boolean fromDevice) {
        int width = configuration.screenWidthDp;
        int height = configuration.screenHeightDp;
        // With fromDevice, the physical screen size in pixels, converted to dp, replaces the
        // configuration's width and height, so the answer follows the display rather than the
        // current configuration.
        if (fromDevice) {
            int phyWidth = ScreenDpUtil.getScreenWidthPx(context);
            int phyHeight = ScreenDpUtil.getScreenHeightPx(context);
            width = ScreenDpUtil.pxToDp(context, phyWidth);
            height = ScreenDpUtil.pxToDp(context, phyHeight);
        }
        boolean isLargeBoth = COUIResponsiveUtils.isLargeScreenDp(width, height);
        boolean isTallMediumWidth = (COUIResponsiveUtils.isLargeScreenDp(height) &&
                COUIResponsiveUtils.isMediumScreenDp(width));
        // Large means both sides are large, or the height is large and the width medium; e.g. a
        // medium width with a large height counts.
        return isLargeBoth || isTallMediumWidth;
    }

    public static boolean checkTablet() {
        return hasOplusFeature("oplus.hardware.type.tablet");
    }

    public static void jumpToCodebookCloudSetting(Activity activity, int intentFrom) {
        if (activity == null) {
            FidoLogger.error("UiUtil", "jump2CodebookCloudSetting: activity is null");
            return;
        }
        // Launch failures, such as no matching activity, are logged and ignored.
        try {
            Intent intent = new Intent("oplus.action.CODEBOOK_MAIN");
            intent.putExtra("from", intentFrom);
            intent.setPackage("com.coloros.codebook");
            activity.startActivity(intent);
        } catch (Exception e) {
            FidoLogger.error("UiUtil", "jump2CodebookCloudSetting");
        }
    }

    public static float pxToSp(Context context, float px) {
        // Divides by the font scale density, e.g. 42 px at scaledDensity 3.0 gives 14 sp.
        float scaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaleDensity;
    }

    public static void enableMarquee(Activity activity, TextView textView, int repeat) {
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setSingleLine();
        textView.setMarqueeRepeatLimit(repeat);

        // Reflection forces the private mFadingMarqueeEnabled flag of this context's
        // ViewConfiguration to true; if access fails, the flag is left as it was.
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        Field[] fields = configuration.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase("mFadingMarqueeEnabled")) {
                field.setAccessible(true);
                try {
                    field.setBoolean(configuration, true);
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
        }
        // A TextView marquee scrolls only while it is selected or focused, so selecting it starts
        // the scroll.
        textView.setSelected(true);
    }


}
