/*
 * Holds eleven named int values, each assigned once in the static block when the class is first
 * used. The fields are public and not final, so other classes read them at run time instead of
 * inlining them, and any code can reassign them.
 */
package ui.res;

public abstract class CouiAnimTimes {
    public static int coui_animation_time_flashing;
    public static int coui_animation_time_loop;
    public static int coui_animation_time_moment;
    public static int coui_animation_time_move;
    public static int coui_animation_time_move_fast;
    public static int coui_animation_time_move_slow;
    public static int coui_animation_time_move_veryfast;
    public static int coui_animation_time_move_veryslow;
    public static int support_abc_config_activityDefaultDur;
    public static int support_abc_config_activityShortDur;
    public static int support_menu_click_select_time;

    static {
        // The first eight values run consecutively from 2131361805 to 2131361812 in field order,
        // and the last three run from 2131361883 to 2131361885.
        coui_animation_time_flashing = 2131361805;
        coui_animation_time_loop = 2131361806;
        coui_animation_time_moment = 2131361807;
        coui_animation_time_move = 2131361808;
        coui_animation_time_move_fast = 2131361809;
        coui_animation_time_move_slow = 2131361810;
        coui_animation_time_move_veryfast = 2131361811;
        coui_animation_time_move_veryslow = 2131361812;
        support_abc_config_activityDefaultDur = 2131361883;
        support_abc_config_activityShortDur = 2131361884;
        support_menu_click_select_time = 2131361885;
    }
}
