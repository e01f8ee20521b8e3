/*
 * Holds a single drawable identifier written as a literal instead of being read from R.
 */
package resources;

public abstract class PasskeyDrawableRes {


    public static int icon_passkey_circle = 2131623937;
}
