/*
 * Holds view ids as static int fields copied from R.id at class initialization, for use in view
 * lookups.
 */
package resources;

public abstract class IdRes {


    /**
     * The values are read from R.id when the class is loaded. Because the fields are not final,
     * any code can change them afterwards.
     */
    public static int loading_view = R.id.loading_view;
    public static int bottom_layout = R.id.bottom_layout;
    public static int progress_layout = R.id.progress_layout;
    public static int animationView = R.id.animationView;
    public static int connecting = R.id.connecting;
    public static int toolbar_container = R.id.toolbar_container;
    public static int summary_text2 = R.id.summary_text2;
    public static int qrcode_icon = R.id.qrcode_icon;
    public static int rl_content = R.id.rl_content;
    /**
     * This cancel is a view id. StringRes has its own cancel, read from R.string, so the class
     * name decides which value you get.
     */
    public static int cancel = R.id.cancel;
    public static int item_icon = R.id.item_icon;
    public static int btn_more = R.id.btn_more;
    public static int fingerprint_icon = R.id.fingerprint_icon;
    public static int add = R.id.add;
    public static int content_fragment = R.id.content_fragment;
    public static int fg_root = R.id.fg_root;
    public static int rl_content_left = R.id.rl_content_left;
    public static int select_dialog_listview = R.id.select_dialog_listview;
    public static int qrcode_icon_logo = R.id.qrcode_icon_logo;
    public static int btn_continue = R.id.btn_continue;
    public static int divider_line = R.id.divider_line;
    public static int btn_cancel = R.id.btn_cancel;
    public static int item_divider = R.id.item_divider;
    /**
     * Both progress and progress_layout are defined, and each is a separate id.
     */
    public static int progress = R.id.progress;
    public static int input_first = R.id.input_first;
    public static int toolbar = R.id.toolbar;
    public static int subtitle = R.id.subtitle;
    public static int radio_layout = R.id.radio_layout;
    public static int radio_button = R.id.radio_button;
    /**
     * The radio_layout, radio_button and text_layout ids are separate entries even though their
     * names are related.
     */
    public static int text_layout = R.id.text_layout;
}
