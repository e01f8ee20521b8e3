/*
 * Holds five named int values assigned in the static block on first use; they are public and not
 * final, so any code can reassign them.
 */
package ui.res;

public abstract class CouiLayouts {
    public static int coui_popup_list_window_header_item;
    public static int coui_popup_list_window_item;
    public static int coui_popup_list_window_layout;
    public static int coui_popup_list_window_layout_compat;
    public static int coui_popup_list_window_layout_with_divider;

    static {
        // The five values run consecutively from 2131492957 to 2131492961 in field order.
        coui_popup_list_window_header_item = 2131492957;
        coui_popup_list_window_item = 2131492958;
        coui_popup_list_window_layout = 2131492959;
        coui_popup_list_window_layout_compat = 2131492960;
        coui_popup_list_window_layout_with_divider = 2131492961;
    }
}
