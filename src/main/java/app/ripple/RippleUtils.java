/*
 * Sets a view's background either to a single-layer tint drawable for a given press color, with
 * force dark turned off, or to a RippleBackgroundDrawable with radius and optional padding. Both
 * return without effect for a null view.
 */
package app.ripple;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.display.NightModeUtils;
import app.state2.LayerDrawableCompat;
import app.state2.TintDrawable;

public abstract class RippleUtils {

    /**
     * colorPress is a color value passed straight to the tint drawable, not a resource id; any
     * existing background is replaced.
     */
    public static void applyRipple(View view, int colorPress) {
        if (null == view) return;
        TintDrawable tintDrawable = new TintDrawable(view.getContext());
        tintDrawable.setPressColor(colorPress);
        Drawable[] layers = {tintDrawable};
        view.setBackground(new LayerDrawableCompat(layers));
        NightModeUtils.setForceDarkAllowed(view, false);
    }

    public static void applyRippleWithPadding(View view, int radius, boolean hasPadding) {
        if (null == view) return;
        view.setBackground(new RippleBackgroundDrawable(view.getContext(), radius, hasPadding));
    }
}
