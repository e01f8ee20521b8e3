/*
 * Holds style and theme identifiers as static int fields copied from R.style at class
 * initialization.
 */
package resources;

public abstract class StyleRes {


    /**
     * Values are read from R.style when the class is loaded. The fields are not final, so a theme
     * set from them uses that value.
     */
    public static int panel_ordinary_subtitle_security_key = R.style.panel_ordinary_subtitle_security_key;
    public static int COUIAlertDialog_Center = R.style.COUIAlertDialog_Center;
    public static int AppNoTitleTheme = R.style.AppNoTitleTheme;
    public static int COUIAlertDialog_BottomAssignment = R.style.COUIAlertDialog_BottomAssignment;
    public static int COUIAlertDialog_BottomWarning = R.style.COUIAlertDialog_BottomWarning;
    /**
     * AppNoTitleTheme has CardList and PreferenceFragment variants, and each one has its own
     * identifier.
     */
    public static int AppNoTitleTheme_CardList = R.style.AppNoTitleTheme_CardList;
    public static int COUIAlertDialog_SingleEdit = R.style.COUIAlertDialog_SingleEdit;
    public static int AppNoTitleTheme_PreferenceFragment = R.style.AppNoTitleTheme_PreferenceFragment;
    public static int panel_ordinary_subtitle = R.style.panel_ordinary_subtitle;
    public static int AppBaseTheme = R.style.AppBaseTheme;
    public static int Theme_Demo = R.style.Theme_Demo;
    public static int AppTheme = R.style.AppTheme;
    /**
     * The alert dialog styles (Center, BottomAssignment, BottomWarning, SingleEdit, Rotating) are
     * separate entries, and a caller picks one by name.
     */
    public static int COUIAlertDialog_Rotating = R.style.COUIAlertDialog_Rotating;
    public static int DefaultBottomSheetDialog = R.style.DefaultBottomSheetDialog;
    public static int DefaultDialogItemTextStyle = R.style.DefaultDialogItemTextStyle;
}
