/*
 * Holds thirteen named int values assigned in the static block on first use; being public and not
 * final, they are read at run time and can be reassigned.
 */
package ui.res;

public abstract class CouiIds {
    public static int canvasClip;
    public static int coui_popup_list_view;
    public static int coui_popup_wrapper;
    public static int outlineClip;
    public static int popup_list_window_header_item_title;
    public static int popup_list_window_item_description;
    public static int popup_list_window_item_hint_end_gap;
    public static int popup_list_window_item_hint_layout;
    public static int popup_list_window_item_icon;
    public static int popup_list_window_item_state_icon;
    public static int popup_list_window_item_title;
    public static int popup_list_window_item_title_end_gap;
    public static int selected;

    static {
        canvasClip = 2131296383;
        coui_popup_list_view = 2131296447;
        coui_popup_wrapper = 2131296448;
        outlineClip = 2131296724;
        // These eight values run without gaps from 2131296755 to 2131296762 in field order.
        popup_list_window_header_item_title = 2131296755;
        popup_list_window_item_description = 2131296756;
        popup_list_window_item_hint_end_gap = 2131296757;
        popup_list_window_item_hint_layout = 2131296758;
        popup_list_window_item_icon = 2131296759;
        popup_list_window_item_state_icon = 2131296760;
        popup_list_window_item_title = 2131296761;
        popup_list_window_item_title_end_gap = 2131296762;
        selected = 2131296831;
    }
}
