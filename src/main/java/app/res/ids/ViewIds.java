/*
 * Holds sixteen view resource IDs as static, non-final integers, so any code can reassign them.
 * Because they are literal numbers, each one finds its view only while it equals the ID given to
 * that view in the packaged resources.
 */
package app.res.ids;

public abstract class ViewIds {
    public static int main_layout = 2131296632;
    public static int protect_main_layout = 2131296772;
    public static int hint_text = 2131296576;
    public static int finger_imageview = 2131296532;
    public static int shield_protect_anim = 2131296839;
    public static int enroll_protect_anim = 2131296517;
    public static int enroll_protect_hint = 2131296518;
    public static int fpt_dialog_top = 2131296554;
    public static int btn_complete = 2131296375;
    public static int fpt_dialog_bottom_cancel = 2131296550;
    public static int fpt_dialog_title = 2131296553;
    public static int fpt_dialog_rp = 2131296552;
    public static int fpt_dialog_hint_text = 2131296551;
    public static int layout_with_anim = 2131296616;
    public static int transaction_content_text = 2131296953;
    public static int header_text = 2131296572;
}
