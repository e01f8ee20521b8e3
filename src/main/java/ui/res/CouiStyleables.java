/*
 * Pairs two int arrays with index fields giving each entry's position:
 * RoundFrameLayout_couiClipType = 0 picks the first RoundFrameLayout entry, which equals
 * CouiAttrs.couiClipType, and so on through rfRadius = 3.
 */
package ui.res;

public abstract class CouiStyleables {
    public static int PopupWindowCompat_android_popupAnimationStyle = 0;
    public static int PopupWindowCompat_supportPopupElevation = 1;
    public static int RoundFrameLayout_couiClipType = 0;
    public static int RoundFrameLayout_couiRoundCornerRadius = 1;
    public static int RoundFrameLayout_couirfRoundCornerWeight = 2;
    public static int RoundFrameLayout_rfRadius = 3;
    public static int[] PopupWindowCompat = {16843465, 2130970190};
    public static int[] RoundFrameLayout = {2130968993, 2130969235, 2130969412, 2130970067};
}
