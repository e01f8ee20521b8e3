/*
 * Holds named integer identifiers for dimensions, one public static field per name, grouped by
 * name prefix.
 */
package app.res;

/**
 * Like AttrIds, these fields are public, static and not final, so any code can reassign one and
 * every later read sees the change.
 */
public abstract class DimenIds {
    /**
     * The seven compat_ values are consecutive, running from 2131165316 to 2131165322 in
     * declaration order.
     */
    public static int compat_button_inset_horizontal_material = 2131165316;
    public static int compat_button_inset_vertical_material = 2131165317;
    public static int compat_button_padding_horizontal_material = 2131165318;
    public static int compat_button_padding_vertical_material = 2131165319;
    public static int compat_control_corner_material = 2131165320;
    public static int compat_notification_large_icon_max_height = 2131165321;
    public static int compat_notification_large_icon_max_width = 2131165322;
    /**
     * The fastscroll_ and item_touch_helper_ groups each hold three consecutive values, and a gap
     * lies between the two groups.
     */
    public static int fastscroll_default_thickness = 2131166283;
    public static int fastscroll_margin = 2131166284;
    public static int fastscroll_minimum_range = 2131166285;
    public static int item_touch_helper_max_drag_scroll_per_frame = 2131166303;
    public static int item_touch_helper_swipe_escape_max_velocity = 2131166304;
    public static int item_touch_helper_swipe_escape_velocity = 2131166305;
    /**
     * The fifteen notification_ values are consecutive in declaration order, from
     * notification_action_icon_size through notification_top_pad_large_text.
     */
    public static int notification_action_icon_size = 2131166709;
    public static int notification_action_text_size = 2131166710;
    public static int notification_big_circle_margin = 2131166711;
    public static int notification_content_margin_start = 2131166712;
    public static int notification_large_icon_height = 2131166713;
    public static int notification_large_icon_width = 2131166714;
    public static int notification_main_column_padding_top = 2131166715;
    public static int notification_media_narrow_margin = 2131166716;
    public static int notification_right_icon_size = 2131166717;
    public static int notification_right_side_padding_top = 2131166718;
    public static int notification_small_icon_background_padding = 2131166719;
    public static int notification_small_icon_size_as_large = 2131166720;
    public static int notification_subtext_size = 2131166721;
    public static int notification_top_pad = 2131166722;
    public static int notification_top_pad_large_text = 2131166723;
}
