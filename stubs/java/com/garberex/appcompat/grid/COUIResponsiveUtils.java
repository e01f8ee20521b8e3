/*
 * Stand-in for the vendor UI library's screen-size classes (window size classes in dp:
 * compact below 600, medium from 600, large from 840).
 */
package com.garberex.appcompat.grid;

public class COUIResponsiveUtils {

    public static boolean isMediumScreenDp(int widthDp) {
        return widthDp >= 600 && widthDp < 840;
    }

    public static boolean isLargeScreenDp(int widthDp) {
        return widthDp >= 840;
    }

    public static boolean isLargeScreenDp(int widthDp, int heightDp) {
        return widthDp >= 840 && heightDp >= 600;
    }
}
