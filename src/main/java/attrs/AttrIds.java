/*
 * Exposes attribute identifiers as public static int fields, each copied from the matching R.attr
 * entry when the class is initialized, so that other code can read them through this holder.
 */
package attrs;

public abstract class AttrIds {

    /**
     * The fields are not final, so they are not compile-time constants. Readers get the value
     * loaded from R when the class is initialized, and any code can reassign a field, which
     * changes what every later reader sees.
     */
    public static int coordinatorLayoutStyle = R.attr.coordinatorLayoutStyle;
    public static int layout_keyline = R.attr.layout_keyline;
    public static int fontProviderFetchTimeout = R.attr.fontProviderFetchTimeout;
    public static int layout_behavior = R.attr.layout_behavior;
    public static int fontVariationSettings = R.attr.fontVariationSettings;
    public static int layout_dodgeInsetEdges = R.attr.layout_dodgeInsetEdges;
    public static int fontProviderPackage = R.attr.fontProviderPackage;
    public static int statusBarBackground = R.attr.statusBarBackground;
    public static int alpha = R.attr.alpha;
    public static int fontProviderFetchStrategy = R.attr.fontProviderFetchStrategy;
    public static int keylines = R.attr.keylines;
    public static int fontProviderAuthority = R.attr.fontProviderAuthority;
    public static int fontProviderQuery = R.attr.fontProviderQuery;
    public static int fontProviderCerts = R.attr.fontProviderCerts;
    public static int font = R.attr.font;
    public static int fontWeight = R.attr.fontWeight;
    public static int layout_anchor = R.attr.layout_anchor;
    public static int ttcIndex = R.attr.ttcIndex;
    public static int layout_insetEdge = R.attr.layout_insetEdge;
    public static int layout_anchorGravity = R.attr.layout_anchorGravity;
    /**
     * A field's name matches its R.attr entry exactly, so a renamed attribute has to be renamed in
     * both places.
     */
    public static int fontStyle = R.attr.fontStyle;
}
