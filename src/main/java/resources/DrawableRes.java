/*
 * Holds drawable identifiers as static int fields copied from R.drawable at class initialization.
 * They cover icons, backgrounds and toolbar and status bar backgrounds.
 */
package resources;

public abstract class DrawableRes {


    /**
     * Every field here reads from R.drawable. Unlike ImageRes and PasskeyDrawableRes, no values
     * are written as literals.
     */
    public static int n_finger_print_verify = R.drawable.n_finger_print_verify;
    public static int n_qrcode_intro_key = R.drawable.n_qrcode_intro_key;
    public static int n_avatar = R.drawable.n_avatar;
    public static int icon_fast_pay = R.drawable.icon_fast_pay;
    public static int toolbar_bg = R.drawable.toolbar_bg;
    /**
     * Several icons have a separate black variant (use, find, key). Each variant is its own
     * identifier, and picking between them happens outside this class.
     */
    public static int n_qrcode_intro_use_black = R.drawable.n_qrcode_intro_use_black;
    public static int n_qrcode_intro_find = R.drawable.n_qrcode_intro_find;
    public static int toolbar_largest_title_bg = R.drawable.toolbar_largest_title_bg;
    public static int control_toolbar_bg = R.drawable.control_toolbar_bg;
    public static int list_sort_item_bg = R.drawable.list_sort_item_bg;
    public static int n_ble_icon = R.drawable.n_ble_icon;
    public static int n_qrcode_intro_find_black = R.drawable.n_qrcode_intro_find_black;
    /**
     * The QR code background has a separate pad variant, as the finger icon does further down. The
     * two entries are independent identifiers.
     */
    public static int n_qrcode_background = R.drawable.n_qrcode_background;
    public static int n_qrcode_background_pad = R.drawable.n_qrcode_background_pad;
    /**
     * Icons ending in white and those with no colour suffix are distinct entries. Swapping one
     * name for another changes the drawable used.
     */
    public static int n_passkey_icon_white = R.drawable.n_passkey_icon_white;
    public static int n_nfc_icon = R.drawable.n_nfc_icon;
    public static int n_passkey_background = R.drawable.n_passkey_background;
    public static int n_finger_icon_pad = R.drawable.n_finger_icon_pad;
    public static int n_qrcode_intro_key_black = R.drawable.n_qrcode_intro_key_black;
    public static int statusbar_bg = R.drawable.statusbar_bg;
    public static int n_finger_icon = R.drawable.n_finger_icon;
    public static int coui_component_card_instruction_bg = R.drawable.coui_component_card_instruction_bg;
    public static int n_qrcode_intro_use = R.drawable.n_qrcode_intro_use;
    public static int n_usb_icon = R.drawable.n_usb_icon;
    public static int n_scan_icon = R.drawable.n_scan_icon;
    /**
     * The names here are kept exactly as they appear in R.drawable, because the field initializer
     * needs an entry of the same name.
     */
    public static int coui_window_bg_with_card = R.drawable.coui_window_bg_with_card;
    public static int coui_list_selector_background = R.drawable.coui_list_selector_background;
    public static int coui_back_arrow = R.drawable.coui_back_arrow;
}
