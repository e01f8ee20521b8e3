/*
 * Resolves a color state list attribute from a styled TypedArray. It first looks up the referenced
 * resource id through AppCompatResources, then falls back to the TypedArray's own value.
 */
package ui.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

import androidx.appcompat.content.res.AppCompatResources;

/** A class providing method to resolve the color state list. */
public abstract class ColorStateListResolver {

    /** Resolves the color state list. */
    public static ColorStateList resolveColorStateList(
            Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            // getResourceId returns the default 0 when the attribute is not a resource reference,
            // for example a literal color, and that case drops through to the fallback below.
            if (resourceId != 0) {
                ColorStateList colorStateList =
                        AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return attributes.getColorStateList(index);
    }
}
