/*
 * Pairs int arrays with index fields: a field named Array_suffix gives the position of one element
 * in the array named Array. Every array is sorted in ascending order. For each array, its index
 * fields cover every position from zero to length minus one exactly once, so each lookup stays in
 * range. Arrays and fields are public and non-final, so reordering or reassigning either one
 * silently points fields at other elements.
 */
package app.resources;

public abstract class StyleableAttrs {

	public static int[] COUIDividerAppBarLayout = {2130969459, 2130969460, 2130969465, 2130969466, 2130969631};
	public static int COUIDividerAppBarLayout_hasDivider = 4;
	public static int COUIDividerAppBarLayout_dividerEndMarginHorizontal = 1;
	public static int COUIDividerAppBarLayout_dividerStartMarginHorizontal = 3;
	public static int COUIDividerAppBarLayout_dividerStartAlpha = 2;
	/**
	 * With no initializer this field is 0, the first position, which holds 2130969459.
	 */
	public static int COUIDividerAppBarLayout_dividerEndAlpha;

	/**
	 * Nine elements, so valid indices run from 0 to 8; searchHint takes the last one.
	 */
	public static int[] COUISearchBar = {2130969127, 2130969256, 2130969257, 2130969620, 2130969621, 2130969691,
			2130969692, 2130969962, 2130970080};
	/**
	 * The value 2130969256 sits at index 1 here but at index 2 in COUISearchViewAnimate, so an
	 * index field is valid only against its own array.
	 */
	public static int COUISearchBar_couiSearchClearSelector = 1;
	public static int COUISearchBar_couiSearchIcon = 2;
	public static int COUISearchBar_searchHint = 8;
	public static int COUISearchBar_inputTextSize = 6;
	public static int COUISearchBar_inputTextColor = 5;
	/**
	 * Defaults to 0, the first element.
	 */
	public static int COUISearchBar_couiHideFunctionalButton;
	public static int COUISearchBar_functionalButtonText = 3;
	public static int COUISearchBar_functionalButtonTextColor = 4;
	public static int COUISearchBar_normalHintColor = 7;

	/**
	 * Sixteen elements, indices 0 to 15. The first element equals the first element of
	 * COUIToolbar, and both arrays reach it through an android_gravity field left at 0.
	 */
	public static int[] COUISearchViewAnimate = {16842927, 2130968747, 2130969256, 2130969257, 2130969259, 2130969260,
			2130969263, 2130969620, 2130969621, 2130969690, 2130969691, 2130969692, 2130969961, 2130969962, 2130970079,
			2130970080};
	public static int COUISearchViewAnimate_android_gravity;
	public static int COUISearchViewAnimate_couiSearchIcon = 3;
	public static int COUISearchViewAnimate_buttonDivider = 1;
	public static int COUISearchViewAnimate_inputTextColor = 10;
	public static int COUISearchViewAnimate_inputHintTextColor = 9;
	public static int COUISearchViewAnimate_inputTextSize = 11;
	public static int COUISearchViewAnimate_couiSearchViewMainIcon = 5;
	public static int COUISearchViewAnimate_couiSearchViewSubIcon = 6;
	public static int COUISearchViewAnimate_couiSearchClearSelector = 2;
	public static int COUISearchViewAnimate_functionalButtonText = 7;
	public static int COUISearchViewAnimate_functionalButtonTextColor = 8;
	public static int COUISearchViewAnimate_normalHintColor = 13;
	public static int COUISearchViewAnimate_searchHint = 15;
	public static int COUISearchViewAnimate_normalBackground = 12;
	public static int COUISearchViewAnimate_searchBackground = 14;
	public static int COUISearchViewAnimate_couiSearchViewAnimateType = 4;

	/**
	 * Thirty elements, indices 0 to 29, each taken by exactly one of the fields below.
	 */
	public static int[] COUIToolbar = {16842927, 2130969918, 2130970177, 2130970178, 2130970179, 2130970180, 2130970181,
			2130970182, 2130970183, 2130970184, 2130970185, 2130970186, 2130970187, 2130970188, 2130970189, 2130970191,
			2130970192, 2130970193, 2130970194, 2130970195, 2130970196, 2130970197, 2130970198, 2130970199, 2130970200,
			2130970201, 2130970202, 2130970203, 2130970325, 2130970340};
	public static int COUIToolbar_android_gravity;
	public static int COUIToolbar_titleType = 29;
	public static int COUIToolbar_minTitleTextSize = 1;
	public static int COUIToolbar_titleCenter = 28;
	public static int COUIToolbar_supportButtonGravity = 2;
	public static int COUIToolbar_supportTitleMarginTop = 22;
	public static int COUIToolbar_supportTitleMarginBottom = 19;
	public static int COUIToolbar_supportTitleMarginStart = 21;
	public static int COUIToolbar_supportTitleMarginEnd = 20;
	public static int COUIToolbar_supportSubtitleTextAppearance = 17;
	public static int COUIToolbar_supportMaxButtonHeight = 10;
	public static int COUIToolbar_supportCollapseIcon = 4;
	public static int COUIToolbar_supportContentInsetStart = 8;
	public static int COUIToolbar_supportContentInsetEnd = 5;
	public static int COUIToolbar_supportContentInsetLeft = 6;
	public static int COUIToolbar_supportContentInsetRight = 7;
	public static int COUIToolbar_supportPopupTheme = 15;
	public static int COUIToolbar_supportTitle = 18;
	public static int COUIToolbar_supportSubtitle = 16;
	public static int COUIToolbar_supportNavigationIcon = 13;
	public static int COUIToolbar_supportCollapseContentDescription = 3;
	public static int COUIToolbar_supportNavigationContentDescription = 12;
	public static int COUIToolbar_supportTitleTextAppearance = 26;
	public static int COUIToolbar_supportTitleMargins = 23;
	public static int COUIToolbar_supportMaxTitleWidth = 11;
	public static int COUIToolbar_supportIsTiny = 9;
	public static int COUIToolbar_supportTitlePaddingBottom = 24;
	public static int COUIToolbar_supportTitlePaddingTop = 25;
	public static int COUIToolbar_supportPanelStyle = 14;
	public static int COUIToolbar_supportToolbarNavigationDividerStyle = 27;

	/**
	 * A single-element array whose only index field, left uninitialized, is 0.
	 */
	public static int[] COUICollapsingToolbarLayout = {2130969666};
	public static int COUICollapsingToolbarLayout_iconView;

	/**
	 * Four elements; endPaddingBottom has no initializer and so takes position 0.
	 */
	public static int[] COUICollapsableAppBarLayout = {2130969523, 2130969927, 2130970143, 2130970165};
	public static int COUICollapsableAppBarLayout_mode = 1;
	public static int COUICollapsableAppBarLayout_startPaddingBottom = 2;
	public static int COUICollapsableAppBarLayout_endPaddingBottom;
	public static int COUICollapsableAppBarLayout_subtitleHideEnable = 3;

}
