/*
 * Ripple background whose press color is read from a theme attribute chosen by SDK level, drawn
 * over a transparent content layer and clipped by a mask that rounds to the given radius. Padding
 * from dimension resources is applied only when requested.
 */
package app.ripple;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import app.res.Attrs;
import app.res.Dimens;
import app.theme.ThemeColorResolver;
import colors.ColorStates;

public class RippleBackgroundDrawable extends RippleDrawable {

    /**
     * Fully transparent ARGB, used both in the ripple color list and as the content layer, so only
     * the ripple itself is ever visible.
     */
    public static final int TRANSPARENT_COLOR = Color.parseColor("#00000000");

    public RippleBackgroundDrawable(Context context, int radius, boolean hasPadding) {
        super(ColorStates.createColorStateList(ThemeColorResolver.getAttrColor(context, getPressColorRes()), TRANSPARENT_COLOR), new ColorDrawable(TRANSPARENT_COLOR), new RippleMaskDrawable(radius));
        if (hasPadding) applyPadding(context);
    }

    /**
     * Returns an attribute id, not a color; the constructor resolves it against the context theme.
     * Below Android 14 (UPSIDE_DOWN_CAKE) the ripple-specific attribute is used.
     */
    public static int getPressColorRes() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return Attrs.couiColorRipplePressBackground;
        } else {
            return Attrs.couiColorPressBackground;
        }
    }

    /**
     * The same horizontal offset goes on left and right and the vertical one on top and bottom;
     * getDimensionPixelOffset truncates to whole pixels.
     */
    public final void applyPadding(Context context) {
        int paddingHorizontal = context.getResources().getDimensionPixelOffset(Dimens.text_ripple_bg_padding_horizontal);
        int paddingVertical = context.getResources().getDimensionPixelOffset(Dimens.text_ripple_bg_padding_vertical);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
    }
}
