/*
 * Holds nine named int values assigned in the static block on first use; being public and not
 * final, they are read at run time and can be reassigned.
 */
package ui.res;

public abstract class CouiDrawables {
    public static int coui_auto_complete_popup_window_background;
    public static int coui_divider_popuplist;
    public static int coui_free_bottom_alert_poplist_background;
    public static int coui_menu_dropdown_panel;
    public static int coui_menu_ic_checkbox;
    public static int coui_menu_ic_checkbox_selected;
    public static int coui_popup_list_selector;
    public static int coui_popup_window_background;
    public static int coui_popup_window_bg;

    static {
        // Values ascend in field order, with consecutive runs at 2131231370 to 2131231372 and
        // 2131231386 to 2131231388.
        coui_auto_complete_popup_window_background = 2131231266;
        coui_divider_popuplist = 2131231325;
        coui_free_bottom_alert_poplist_background = 2131231340;
        coui_menu_dropdown_panel = 2131231370;
        coui_menu_ic_checkbox = 2131231371;
        coui_menu_ic_checkbox_selected = 2131231372;
        coui_popup_list_selector = 2131231386;
        coui_popup_window_background = 2131231387;
        coui_popup_window_bg = 2131231388;
    }
}
