/*
 * Stand-in for the vendor UI library's context utility (minified a2.a): the colour a theme
 * attribute of the context's theme gives.
 */
package a2;

import android.content.Context;
import android.util.TypedValue;

public final class a_2 {

    private a_2() {
    }

    public static int a(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** As a(), with the default colour for an attribute the theme does not set. */
    public static int b(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
