/*
 * Holds two animation resource IDs as static, non-final integers.
 */
package app.res.ids;

public abstract class AnimAttrIds {
    public static int cycle_7 = 2130772051;
    public static int shake = 2130772061;
}
