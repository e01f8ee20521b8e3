/*
 * Pairs attribute-ID arrays for four input widgets with index constants that name each entry's
 * position, in the style of Android styleable tables. Each name prefix ties a set of constants to
 * the array of the same name, so an index only has meaning against that array.
 */
package ui.input;

public abstract class InputStyleables {
    /**
     * Indices restart at zero for each widget group, so COUICodeInputView_couiCodeInputCount is
     * entry 0 of the COUICodeInputView array.
     */
    public static int COUICodeInputView_couiCodeInputCount = 0;
    public static int COUICodeInputView_couiEnableSecurityInput = 1;
    public static int COUIInputListSelectedItemLayout_couiInputListHorizontalMargin = 0;
    public static int COUIInputListSelectedItemLayout_couiInputRadius = 1;
    public static int COUIInputListSelectedItemLayout_listIsTiny = 2;
    public static int COUIInputView_couiEditLineColor = 0;
    public static int COUIInputView_couiEnableError = 1;
    /**
     * One attribute can sit at different positions: couiEnableInputCount is index 2 here but index
     * 0 in the lock-screen group.
     */
    public static int COUIInputView_couiEnableInputCount = 2;
    public static int COUIInputView_couiEnablePassword = 3;
    public static int COUIInputView_couiHint = 4;
    public static int COUIInputView_couiInputCustomFormat = 5;
    public static int COUIInputView_couiInputMaxCount = 6;
    public static int COUIInputView_couiInputType = 7;
    public static int COUIInputView_couiPasswordType = 8;
    public static int COUIInputView_couiTitle = 9;
    public static int COUILockScreenPwdInputLayout_couiEnableInputCount = 0;
    public static int COUILockScreenPwdInputLayout_couiInputMaxCount = 1;
    public static int COUILockScreenPwdInputLayout_couiInputMinCount = 2;
    public static int COUILockScreenPwdInputLayout_couiInputType = 3;
    public static int COUILockScreenPwdInputLayout_couiIsScenesMode = 4;
    /**
     * Array order must match the index constants above, because inserting or reordering an entry
     * shifts positions and makes lookups read the wrong attribute.
     */
    public static int[] COUICodeInputView = {R.attr.couiCodeInputCount, R.attr.couiEnableSecurityInput};
    public static int[] COUIInputListSelectedItemLayout = {R.attr.couiInputListHorizontalMargin, R.attr.couiInputRadius, R.attr.listIsTiny};
    public static int[] COUIInputView = {R.attr.couiEditLineColor, R.attr.couiEnableError, R.attr.couiEnableInputCount, R.attr.couiEnablePassword, R.attr.couiHint, R.attr.couiInputCustomFormat, R.attr.couiInputMaxCount, R.attr.couiInputType, R.attr.couiPasswordType, R.attr.couiTitle};
    public static int[] COUILockScreenPwdInputLayout = {R.attr.couiEnableInputCount, R.attr.couiInputMaxCount, R.attr.couiInputMinCount, R.attr.couiInputType, R.attr.couiIsScenesMode};
}
