/*
 * Holds layout identifiers as static int fields copied from R.layout at class initialization,
 * covering panels, dialogs and list items.
 */
package resources;

public abstract class LayoutRes {


    /**
     * The fields are not final, so a layout inflation that reads one of them uses the value loaded
     * from R when this class was initialized.
     */
    public static int view_divider_line = R.layout.view_divider_line;
    public static int coui_panel_ordinary_list_dialog = R.layout.coui_panel_ordinary_list_dialog;
    public static int coui_single_edit_bottom_alert_dialog_layout = R.layout.coui_single_edit_bottom_alert_dialog_layout;
    public static int coui_select_passkey_request = R.layout.coui_select_passkey_request;
    public static int coui_select_passkey_transtype = R.layout.coui_select_passkey_transtype;
    public static int fido = R.layout.fido;
    /**
     * The QR code panel has pad and loading layouts that are separate from the plain one, each
     * with its own identifier.
     */
    public static int coui_panel_qrcode_dialog_pad = R.layout.coui_panel_qrcode_dialog_pad;
    public static int coui_select_single_item_no_radio = R.layout.coui_select_single_item_no_radio;
    public static int coui_panel_card_list_dialog = R.layout.coui_panel_card_list_dialog;
    public static int coui_select_single_device = R.layout.coui_select_single_device;
    public static int coui_panel_qrcode_dialog = R.layout.coui_panel_qrcode_dialog;
    /**
     * Single-item rows come with and without a radio button as two distinct layouts.
     */
    public static int coui_select_single_item = R.layout.coui_select_single_item;
    public static int coui_panel_finger_dialog = R.layout.coui_panel_finger_dialog;
    public static int coui_panel_qrcode_dialog_loading = R.layout.coui_panel_qrcode_dialog_loading;
    public static int coui_panel_security_key_dialog = R.layout.coui_panel_security_key_dialog;
    /**
     * The multichoice dialog layout is kept apart from the single-choice item layouts above.
     */
    public static int coui_select_dialog_multichoice = R.layout.coui_select_dialog_multichoice;

}
