/*
 * Holds four layout resource IDs as static, non-final integers.
 */
package app.res.ids;

public abstract class LayoutIds {
    public static int se_chip_protect = 2131493126;
    public static int fpt_dialog_fido2 = 2131493048;
    public static int fpt_dialog_fastpay = 2131493047;
    public static int protect_anim = 2131493125;
}
