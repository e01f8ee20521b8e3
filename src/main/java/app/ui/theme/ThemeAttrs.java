/*
 * Supplies shared state-set arrays for building state-dependent resources, plus a helper that
 * reads a color theme attribute from a Context's current theme.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;

public abstract class ThemeAttrs {
    public static final ThreadLocal attrScratch = new ThreadLocal<>();
    public static final int[] stateActivated = {android.R.attr.state_activated};
    /**
     * An empty state set matches any state, so it suits the last, fallback entry of a state list.
     */
    public static final int[] emptyState = new int[0];
    public static final int[] stateChecked = {android.R.attr.state_checked};

    public static final int[] statePressed = {android.R.attr.state_pressed};
    /**
     * A negated attribute means that state must be absent, so this matches views that are not
     * enabled.
     */
    public static final int[] stateDisabled = {-android.R.attr.state_enabled};
    public static final int[] stateFocused = {android.R.attr.state_focused};
    public static final int[] stateSelected = {android.R.attr.state_selected};
    /**
     * Matches only when the view is neither pressed nor focused.
     */
    public static final int[] stateNotPressedOrFocused = {-android.R.attr.state_pressed, -android.R.attr.state_focused};
    public static final int[] tempArray = new int[1];

    // Resolves a color theme attribute using the shared one-element attribute array.
    public static int resolveColor(Context context, int attr) {
        int[] attrs = tempArray;
        attrs[0] = attr;
        TypedArray typedArray = context.obtainStyledAttributes(null, attrs);
        try {
            // Returns 0 when the attribute does not resolve to a color.
            return typedArray.getColor(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if getColor throws.
            typedArray.recycle();
        }
    }
}
