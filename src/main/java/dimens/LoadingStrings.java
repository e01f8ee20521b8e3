/*
 * Holds a single string identifier copied from R.string at class initialization.
 */
package dimens;

public abstract class LoadingStrings {

    public static int loading_button_dots = R.string.loading_button_dots;
}
