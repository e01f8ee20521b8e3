/*
 * Holds style identifiers as static int fields copied from R.style at class initialization. Seven
 * of them are notification text and action styles, and one is a layout widget style.
 */
package attrs;

public abstract class StyleIds {

    /**
     * The values are read, not inlined, because the fields are not final. A regenerated R
     * therefore reaches callers through this class without recompiling them.
     */
    public static int TextAppearance_Compat_Notification_Info = R.style.TextAppearance_Compat_Notification_Info;
    public static int TextAppearance_Compat_Notification_Title = R.style.TextAppearance_Compat_Notification_Title;
    public static int TextAppearance_Compat_Notification = R.style.TextAppearance_Compat_Notification;
    public static int TextAppearance_Compat_Notification_Line2 = R.style.TextAppearance_Compat_Notification_Line2;
    public static int TextAppearance_Compat_Notification_Time = R.style.TextAppearance_Compat_Notification_Time;
    public static int Widget_Compat_NotificationActionContainer = R.style.Widget_Compat_NotificationActionContainer;
    public static int Widget_Compat_NotificationActionText = R.style.Widget_Compat_NotificationActionText;

    /**
     * This entry is set apart from the notification group above but is loaded the same way.
     */
    public static int Widget_Support_CoordinatorLayout = R.style.Widget_Support_CoordinatorLayout;
}
