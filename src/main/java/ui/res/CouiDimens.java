/*
 * Holds fifty-three named int values, each assigned once in the static block when the class is
 * first used. The fields are public and not final, so other classes read them at run time instead
 * of inlining them, and any code can reassign them.
 */
package ui.res;

public abstract class CouiDimens {
    public static int coui_list_popupwindow_horizontal_off;
    public static int coui_list_popupwindow_vertical_off;
    public static int coui_popup_list_default_divider_margin_horizontal;
    public static int coui_popup_list_default_divider_margin_start_with_icon;
    public static int coui_popup_list_divider_height;
    public static int coui_popup_list_fading_edge_length;
    public static int coui_popup_list_group_divider_height;
    public static int coui_popup_list_operateicon_margin_start;
    public static int coui_popup_list_padding_vertical;
    public static int coui_popup_list_reddot_margin_start;
    public static int coui_popup_list_window_arrow_height;
    public static int coui_popup_list_window_arrow_width;
    public static int coui_popup_list_window_bottom_navigation_bar_margin;
    public static int coui_popup_list_window_checkbox_height;
    public static int coui_popup_list_window_checkbox_width;
    public static int coui_popup_list_window_content_min_width_with_checkbox;
    public static int coui_popup_list_window_content_radius;
    public static int coui_popup_list_window_default_vertical_gap_to_anchor;
    public static int coui_popup_list_window_fade_edge_length;
    public static int coui_popup_list_window_header_item_min_height;
    public static int coui_popup_list_window_horizontal_overlap_between_main_and_sub_menu;
    public static int coui_popup_list_window_item_checkbox_margin_end;
    public static int coui_popup_list_window_item_icon_extra_width;
    public static int coui_popup_list_window_item_icon_margin_left;
    public static int coui_popup_list_window_item_icon_margin_right;
    public static int coui_popup_list_window_item_max_width;
    public static int coui_popup_list_window_item_min_height;
    public static int coui_popup_list_window_item_padding_top_and_bottom;
    public static int coui_popup_list_window_item_title_margin_left;
    public static int coui_popup_list_window_item_title_margin_right;
    public static int coui_popup_list_window_item_title_margin_with_no_icon;
    public static int coui_popup_list_window_item_title_text_size;
    public static int coui_popup_list_window_main_menu_shrink_width;
    public static int coui_popup_list_window_margin_bottom;
    public static int coui_popup_list_window_margin_bottom_new;
    public static int coui_popup_list_window_margin_horizontal;
    public static int coui_popup_list_window_margin_top;
    public static int coui_popup_list_window_max_width;
    public static int coui_popup_list_window_min_gap_to_top;
    public static int coui_popup_list_window_min_width;
    public static int coui_popup_list_window_min_window_height_to_apply_vertical_barrier;
    public static int coui_popup_list_window_red_dot_margin_end;
    public static int coui_popup_list_window_red_dot_margin_start;
    public static int coui_popup_list_window_scrollbar_vertical_padding;
    public static int coui_popup_list_window_top_status_bar_margin;
    public static int coui_popup_list_window_vertical_overlap_between_main_and_sub_menu;
    public static int coui_popup_list_window_width_with_icon;
    public static int coui_poup_list_margin_type_navigation;
    public static int coui_poup_list_margin_type_toolbar;
    public static int coui_sub_action_menu_offset_top;
    public static int coui_sub_action_menu_overlay_offset_x;
    public static int coui_sub_action_menu_overlay_offset_y;
    public static int coui_sub_action_menu_rtl_offset;

    static {
        // Values ascend in field order: these first two are consecutive, the next forty-seven run
        // without gaps from 2131165879 to 2131165925, and the last four run from 2131166139 to
        // 2131166142.
        coui_list_popupwindow_horizontal_off = 2131165783;
        coui_list_popupwindow_vertical_off = 2131165784;
        coui_popup_list_default_divider_margin_horizontal = 2131165879;
        coui_popup_list_default_divider_margin_start_with_icon = 2131165880;
        coui_popup_list_divider_height = 2131165881;
        coui_popup_list_fading_edge_length = 2131165882;
        coui_popup_list_group_divider_height = 2131165883;
        coui_popup_list_operateicon_margin_start = 2131165884;
        coui_popup_list_padding_vertical = 2131165885;
        coui_popup_list_reddot_margin_start = 2131165886;
        coui_popup_list_window_arrow_height = 2131165887;
        coui_popup_list_window_arrow_width = 2131165888;
        coui_popup_list_window_bottom_navigation_bar_margin = 2131165889;
        coui_popup_list_window_checkbox_height = 2131165890;
        coui_popup_list_window_checkbox_width = 2131165891;
        coui_popup_list_window_content_min_width_with_checkbox = 2131165892;
        coui_popup_list_window_content_radius = 2131165893;
        coui_popup_list_window_default_vertical_gap_to_anchor = 2131165894;
        coui_popup_list_window_fade_edge_length = 2131165895;
        coui_popup_list_window_header_item_min_height = 2131165896;
        coui_popup_list_window_horizontal_overlap_between_main_and_sub_menu = 2131165897;
        coui_popup_list_window_item_checkbox_margin_end = 2131165898;
        coui_popup_list_window_item_icon_extra_width = 2131165899;
        coui_popup_list_window_item_icon_margin_left = 2131165900;
        coui_popup_list_window_item_icon_margin_right = 2131165901;
        coui_popup_list_window_item_max_width = 2131165902;
        coui_popup_list_window_item_min_height = 2131165903;
        coui_popup_list_window_item_padding_top_and_bottom = 2131165904;
        coui_popup_list_window_item_title_margin_left = 2131165905;
        coui_popup_list_window_item_title_margin_right = 2131165906;
        coui_popup_list_window_item_title_margin_with_no_icon = 2131165907;
        coui_popup_list_window_item_title_text_size = 2131165908;
        coui_popup_list_window_main_menu_shrink_width = 2131165909;
        coui_popup_list_window_margin_bottom = 2131165910;
        coui_popup_list_window_margin_bottom_new = 2131165911;
        coui_popup_list_window_margin_horizontal = 2131165912;
        coui_popup_list_window_margin_top = 2131165913;
        coui_popup_list_window_max_width = 2131165914;
        coui_popup_list_window_min_gap_to_top = 2131165915;
        coui_popup_list_window_min_width = 2131165916;
        coui_popup_list_window_min_window_height_to_apply_vertical_barrier = 2131165917;
        coui_popup_list_window_red_dot_margin_end = 2131165918;
        coui_popup_list_window_red_dot_margin_start = 2131165919;
        coui_popup_list_window_scrollbar_vertical_padding = 2131165920;
        coui_popup_list_window_top_status_bar_margin = 2131165921;
        coui_popup_list_window_vertical_overlap_between_main_and_sub_menu = 2131165922;
        coui_popup_list_window_width_with_icon = 2131165923;
        coui_poup_list_margin_type_navigation = 2131165924;
        coui_poup_list_margin_type_toolbar = 2131165925;
        coui_sub_action_menu_offset_top = 2131166139;
        coui_sub_action_menu_overlay_offset_x = 2131166140;
        coui_sub_action_menu_overlay_offset_y = 2131166141;
        coui_sub_action_menu_rtl_offset = 2131166142;
    }
}
