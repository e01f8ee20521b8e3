/*
 * Holds nine named int values assigned in the static block on first use; being public and not
 * final, they are read at run time and can be reassigned.
 */
package ui.res;

public abstract class CouiStyles {
    public static int Animation_COUI_DropDownDown;
    public static int Animation_COUI_DropDownUp;
    public static int Animation_COUI_IsolatedPopupListWindow;
    public static int Animation_COUI_PopupListWindow;
    public static int Animation_COUI_PopupWindow;
    public static int Widget_AppCompatSupport_ListPopupWindow;
    public static int Widget_COUI_ListPopupWindow;
    public static int Widget_COUI_PopupMenu;
    public static int Widget_COUI_PopupWindow;

    static {
        // The five Animation values run consecutively from 2131886117 to 2131886121, and the four
        // Widget values follow further on.
        Animation_COUI_DropDownDown = 2131886117;
        Animation_COUI_DropDownUp = 2131886118;
        Animation_COUI_IsolatedPopupListWindow = 2131886119;
        Animation_COUI_PopupListWindow = 2131886120;
        Animation_COUI_PopupWindow = 2131886121;
        Widget_AppCompatSupport_ListPopupWindow = 2131887236;
        Widget_COUI_ListPopupWindow = 2131887333;
        Widget_COUI_PopupMenu = 2131887342;
        Widget_COUI_PopupWindow = 2131887343;
    }
}
