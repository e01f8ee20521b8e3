/*
 * Holds named integer identifiers for attributes, one public static field per name.
 */
package app.res;

/**
 * The fields are not final, so their reads are not inlined as compile-time constants. Any code can
 * reassign a value, and every later reader then sees the new one.
 */
public abstract class AttrIds {
    public static int alpha = 2130968626;
    public static int fastScrollEnabled = 2130969565;
    public static int fastScrollHorizontalThumbDrawable = 2130969566;
    public static int fastScrollHorizontalTrackDrawable = 2130969567;
    public static int fastScrollVerticalThumbDrawable = 2130969568;
    public static int fastScrollVerticalTrackDrawable = 2130969569;
    public static int font = 2130969603;
    public static int fontProviderAuthority = 2130969605;
    public static int fontProviderCerts = 2130969606;
    public static int fontProviderFetchStrategy = 2130969607;
    public static int fontProviderFetchTimeout = 2130969608;
    public static int fontProviderPackage = 2130969609;
    public static int fontProviderQuery = 2130969610;
    public static int fontStyle = 2130969612;
    public static int fontVariationSettings = 2130969613;
    public static int fontWeight = 2130969614;
    /**
     * layoutManager, recyclerViewStyle, reverseLayout, spanCount and stackFromEnd are separate
     * fields with non-consecutive values, so each is read on its own.
     */
    public static int layoutManager = 2130969761;
    public static int recyclerViewStyle = 2130970061;
    public static int reverseLayout = 2130970066;
    public static int spanCount = 2130970125;
    public static int stackFromEnd = 2130970136;
    public static int ttcIndex = 2130970375;
}
