/*
 * Holds public int fields, one per style name, which other code reads by name. The fields are
 * static but not final, so they are not compile-time constants: each read fetches the current
 * value at run time. Any code can reassign a field, and the change then affects every later
 * reader.
 */
package app.resources;

public abstract class AppStyles {

	public static int COUIAppBarSubtitleStyle = 2131886460;
	public static int COUICollapsingToolbarLayoutStyle = 2131886466;
	public static int COUICollapsedToolbarStyle = 2131886465;
	public static int COUIAppbarTitleStyle = 2131886461;
	public static int COUIAppbarTitleStyle_Expanded = 2131886463;
	public static int COUIAppbarTitleStyle_Collapsed = 2131886462;
	public static int COUIMenuItemStyle = 2131886484;

	/**
	 * Values are kept exactly as written; nothing here checks or groups them, so a wrong number
	 * shows only where it is used.
	 */
	public static int textAppearanceLargestTitle = 2131887678;

	public static int textAppearanceSecondTitle = 2131887679;

	public static int Widget_COUI_Navigation_Divider = 2131887341;

	public static int BackgroundMaskStyle = 2131886129;

	/**
	 * Names sharing a prefix still hold independent values; nothing links a base style to its
	 * variants.
	 */
	public static int Widget_COUI_Toolbar = 2131887354;
	public static int Widget_COUI_Toolbar_Button_Navigation = 2131887355;
	public static int Widget_COUI_Toolbar_Panel = 2131887356;

	public static int RtlOverlay_Widget_AppCompatSupport_Toolbar_Button_Navigation = 2131886707;
	public static int Widget_AppCompatSupport_Toolbar_Button_Navigation = 2131887238;

	public static int TextAppearance_COUI_AppCompatSupport_Toolbar_SubTitle = 2131886820;

	public static int TextAppearance_COUI_AppCompatSupport_Toolbar_Title_Panel = 2131886822;

	public static int TextAppearance_COUI_AppCompatSupport_Toolbar_Title = 2131886821;

	public static int TextAppearance_COUI_AppCompatSupport_Toolbar_Title_Panel_Second = 2131886823;

	public static int TextAppearance_COUI_Toolbar_LargestTitle = 2131886836;

	public static int TextAppearance_COUI_Toolbar_SecondTitle = 2131886837;

	public static int MenuItemTextAppearance = 2131886589;

	public static int Widget_AppCompatSupport_SearchView = 2131887237;
	public static int Widget_COUI_AppCompatSupport_SearchView = 2131887239;
	public static int Widget_COUI_COUISearchBar = 2131887301;
	public static int Widget_COUI_COUISearchBar_Dark = 2131887302;
	public static int Widget_COUI_COUISearchViewAnimate = 2131887303;
	public static int Widget_COUI_COUISearchViewAnimate_Dark = 2131887304;
	public static int Widget_COUI_EditText_SearchViewStyle = 2131887325;
	public static int Widget_COUI_EditText_SearchViewStyle_HintText = 2131887326;

}
