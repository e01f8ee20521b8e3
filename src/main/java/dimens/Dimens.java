/*
 * Collects dimension identifiers for button layouts as static int fields copied from R.dimen when
 * the class is initialized.
 */
package dimens;

/**
 * The class is abstract and has only static fields, so callers use it as a namespace and never
 * make instances.
 */
public abstract class Dimens {

    /**
     * The fields are not final. Each one holds whatever R.dimen held when this class was loaded,
     * and any code can overwrite it.
     */
    public static int coui_double_btn_margin_top = R.dimen.coui_double_btn_margin_top;
    public static int coui_single_larger_window_screen = R.dimen.coui_single_larger_window_screen;
    public static int coui_btn_group_text_size = R.dimen.coui_btn_group_text_size;
    public static int coui_loading_btn_circle_spacing = R.dimen.coui_loading_btn_circle_spacing;
    public static int coui_vertical_btn_margin_top = R.dimen.coui_vertical_btn_margin_top;
    public static int coui_small_btn_padding_victical = R.dimen.coui_small_btn_padding_victical;
    public static int coui_medium_btn_min_width = R.dimen.coui_medium_btn_min_width;
    public static int coui_three_btn_text_margin_top = R.dimen.coui_three_btn_text_margin_top;
    public static int coui_btn_group_small_text_size = R.dimen.coui_btn_group_small_text_size;
    public static int coui_loading_btn_circle_radius = R.dimen.coui_loading_btn_circle_radius;
    public static int coui_btn_group_small_single_text_size = R.dimen.coui_btn_group_small_single_text_size;
    public static int coui_small_single_btn_padding_horizontal = R.dimen.coui_small_single_btn_padding_horizontal;
    public static int coui_small_btn_padding_horizontal = R.dimen.coui_small_btn_padding_horizontal;
    /**
     * Width and height of the larger button are separate entries, and the medium size is split the
     * same way further down. Changing one dimension leaves its partner as it was.
     */
    public static int coui_larger_btn_width = R.dimen.coui_larger_btn_width;
    public static int coui_btn_padding_horizontal = R.dimen.coui_btn_padding_horizontal;
    public static int coui_horizontal_btn_padding = R.dimen.coui_horizontal_btn_padding;
    public static int coui_double_btn_text_margin_top = R.dimen.coui_double_btn_text_margin_top;
    public static int coui_medium_btn_width = R.dimen.coui_medium_btn_width;
    public static int coui_larger_btn_height = R.dimen.coui_larger_btn_height;
    public static int coui_medium_btn_height = R.dimen.coui_medium_btn_height;
    public static int coui_horizontal_btn_margin = R.dimen.coui_horizontal_btn_margin;
    /**
     * Horizontal margin and horizontal single-button margin are separate identifiers, so layouts
     * that pick one do not pick up changes to the other.
     */
    public static int coui_horizontal_single_btn_margin = R.dimen.coui_horizontal_single_btn_margin;

}
