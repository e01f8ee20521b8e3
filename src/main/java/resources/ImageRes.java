/*
 * Holds image identifiers written as integer literals instead of being read from R, so these
 * values stay as written whatever R contains.
 */
package resources;

public abstract class ImageRes {


    /**
     * Entries come in light and dark variants at small, medium and large sizes. Each variant is
     * its own literal, so an update has to change each one.
     */
    public static int nfc_large_dark = 2131755023;
    public static int ble_medium_light = 2131755012;
    public static int nfc_medium_light = 2131755026;
    public static int usb_large_light = 2131755031;
    public static int nfc_small_dark = 2131755027;
    public static int usb_medium_dark = 2131755032;
    public static int nfc_small_light = 2131755028;
    public static int usb_small_light = 2131755035;
    public static int loading_dark = 2131755022;
    /**
     * loading and loading_dark are separate literals, like the other light/dark pairs.
     */
    public static int loading = 2131755021;
    public static int usb_small_dark = 2131755034;
    public static int usb_large_dark = 2131755030;
    public static int nfc_medium_dark = 2131755025;
    /**
     * shield_lock is the only entry here without a size or theme suffix.
     */
    public static int shield_lock = 2131755029;
    public static int ble_large_light = 2131755010;
    public static int usb_medium_light = 2131755033;
    public static int nfc_large_light = 2131755024;
    public static int ble_medium_dark = 2131755011;
    public static int ble_small_light = 2131755014;
    public static int ble_small_dark = 2131755013;
    public static int ble_large_dark = 2131755009;
}
