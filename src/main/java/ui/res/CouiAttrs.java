/*
 * Holds ten named int values assigned in the static block on first use; the fields are public and
 * not final, so readers see any later reassignment.
 */
package ui.res;

public abstract class CouiAttrs {
    public static int couiAutoCompleteWindowBackground;
    public static int couiClipType;
    public static int couiPopupListWindowTextColor;
    public static int couiPopupListWindowTextColorDisabled;
    public static int couiPopupListWindowTextColorNormal;
    public static int couiPopupWindowBackground;
    public static int couiRoundCornerRadius;
    public static int couirfRoundCornerWeight;
    public static int rfRadius;
    public static int supportPopupElevation;

    static {
        // CouiStyleables repeats couiClipType, couiRoundCornerRadius, couirfRoundCornerWeight,
        // rfRadius and supportPopupElevation as literals, so a change made here does not reach its
        // arrays.
        couiAutoCompleteWindowBackground = 2130968931;
        couiClipType = 2130968993;
        couiPopupListWindowTextColor = 2130969212;
        couiPopupListWindowTextColorDisabled = 2130969213;
        couiPopupListWindowTextColorNormal = 2130969214;
        couiPopupWindowBackground = 2130969215;
        couiRoundCornerRadius = 2130969235;
        couirfRoundCornerWeight = 2130969412;
        rfRadius = 2130970067;
        supportPopupElevation = 2130970190;
    }
}
