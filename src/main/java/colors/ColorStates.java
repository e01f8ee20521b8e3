/*
 * Builds a two-entry ColorStateList that uses one colour when the view is disabled and another in
 * every other case.
 */
package colors;

import android.content.res.ColorStateList;

public abstract class ColorStates {

    public static final int[] EMPTY_STATES = new int[]{};

    public static ColorStateList createColorStateList(int defaultColor, int disabledColor) {
        final int[][] states = new int[2][];
        final int[] colors = new int[2];
        int i = 0;

        // ColorStateList takes the first spec that matches. The negated enabled state matches only
        // when enabled is absent, so this entry has to come before the catch-all.
        states[i] = new int[]{-android.R.attr.state_enabled};
        colors[i] = disabledColor;
        i++;

        // An empty state set matches every state. If it came first, a disabled view would get
        // defaultColor and disabledColor would never show.
        states[i] = EMPTY_STATES;
        colors[i] = defaultColor;

        return new ColorStateList(states, colors);
    }
}
