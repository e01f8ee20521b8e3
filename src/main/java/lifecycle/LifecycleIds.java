/*
 * Holds a single view id copied from R.id at class initialization.
 */
package lifecycle;

public abstract class LifecycleIds {

    public static int view_tree_lifecycle_owner = R.id.view_tree_lifecycle_owner;
}
