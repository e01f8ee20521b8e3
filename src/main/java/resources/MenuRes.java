/*
 * Holds a single menu identifier copied from R.menu at class initialization.
 */
package resources;

public abstract class MenuRes {


    public static int menu_panel_cancel = R.menu.menu_panel_cancel;
}
