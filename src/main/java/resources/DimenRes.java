/*
 * Holds dimension identifiers for dialog list padding, header height and maximum widths, copied
 * from R.dimen at class initialization.
 */
package resources;

public abstract class DimenRes {

    /**
     * The fields are not final, so callers read the value loaded from R and do not get it inlined.
     */
    public static int alert_dialog_single_list_last_item_padding_bottom = R.dimen.alert_dialog_single_list_last_item_padding_bottom;
    public static int preference_header_height = R.dimen.preference_header_height;
    public static int alert_dialog_single_list_last_item_padding_top = R.dimen.alert_dialog_single_list_last_item_padding_top;
    public static int coui_loading_alert_dialog_max_width = R.dimen.coui_loading_alert_dialog_max_width;
    public static int coui_action_bar_menu_max_width = R.dimen.coui_action_bar_menu_max_width;
}
