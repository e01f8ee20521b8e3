/*
 * Holds twenty-one named int values, each assigned once in the static block when the class is
 * first used. The fields are public and not final, so other classes read them at run time instead
 * of inlining them, and any code can reassign them.
 */
package ui.res;

public abstract class CouiColors {
    public static int coui_popup_list_background_color;
    public static int coui_popup_list_group_divider_color;
    public static int coui_popup_list_selected_text_color;
    public static int coui_popup_list_selector_color_disable;
    public static int coui_popup_list_selector_color_normal;
    public static int coui_popup_list_selector_color_pressed;
    public static int coui_popup_list_selector_color_pressed_dark;
    public static int coui_popup_list_selector_color_pressed_light;
    public static int coui_popup_list_window_item_status_icon_tint_selector;
    public static int coui_popup_list_window_item_tint_selector;
    public static int coui_popup_list_window_text_color_disabled;
    public static int coui_popup_list_window_text_color_disabled_dark;
    public static int coui_popup_list_window_text_color_disabled_light;
    public static int coui_popup_list_window_text_color_light;
    public static int coui_popup_list_window_text_color_normal;
    public static int coui_popup_list_window_text_color_normal_dark;
    public static int coui_popup_list_window_text_color_normal_light;
    public static int coui_popup_list_window_text_color_selector;
    public static int coui_popup_list_window_text_pressed_color;
    public static int coui_popup_outline_spot_shadow_color;
    public static int coui_popup_outline_spot_shadow_color_touch_search;

    static {
        // Values ascend in field order: the first two stand apart, at 2131100858 and 2131100861,
        // and the remaining nineteen run without gaps from 2131100864 to 2131100882.
        coui_popup_list_background_color = 2131100858;
        coui_popup_list_group_divider_color = 2131100861;
        coui_popup_list_selected_text_color = 2131100864;
        coui_popup_list_selector_color_disable = 2131100865;
        coui_popup_list_selector_color_normal = 2131100866;
        coui_popup_list_selector_color_pressed = 2131100867;
        coui_popup_list_selector_color_pressed_dark = 2131100868;
        coui_popup_list_selector_color_pressed_light = 2131100869;
        coui_popup_list_window_item_status_icon_tint_selector = 2131100870;
        coui_popup_list_window_item_tint_selector = 2131100871;
        coui_popup_list_window_text_color_disabled = 2131100872;
        coui_popup_list_window_text_color_disabled_dark = 2131100873;
        coui_popup_list_window_text_color_disabled_light = 2131100874;
        coui_popup_list_window_text_color_light = 2131100875;
        coui_popup_list_window_text_color_normal = 2131100876;
        coui_popup_list_window_text_color_normal_dark = 2131100877;
        coui_popup_list_window_text_color_normal_light = 2131100878;
        coui_popup_list_window_text_color_selector = 2131100879;
        coui_popup_list_window_text_pressed_color = 2131100880;
        coui_popup_outline_spot_shadow_color = 2131100881;
        coui_popup_outline_spot_shadow_color_touch_search = 2131100882;
    }
}
