/*
 * Pairs int arrays with int index fields that name positions inside them. Each array has a group
 * of index fields that share its name as a prefix. They are numbered from 0 up to the array's
 * length minus one, so reading array[index] picks a single entry. Several arrays hold the same
 * values in the same order, so their groups share the same numbering. Every field is public,
 * static and non-final, so any caller can replace the arrays or change their elements.
 */
package res.ids;

public abstract class StyleableIds {

  /**
   * This field has no initializer, so Java gives it 0, the first position; every unassigned index
   * field here is likewise a 0 index.
   */
  public static int COUIGridLayout_childGridNumber;
  public static int COUIGridLayout_childHeight = 1;
  public static int COUIGridLayout_childMinHeight = 2;
  public static int COUIGridLayout_childMinWidth = 3;
  public static int COUIGridLayout_childWidth = 4;
  public static int COUIGridLayout_couiHorizontalGap = 5;
  public static int COUIGridLayout_couiVerticalGap = 6;
  public static int COUIGridLayout_gridMarginType = 7;
  public static int COUIGridLayout_maxHorizontalGap = 8;
  public static int COUIGridLayout_minHorizontalGap = 9;
  public static int COUIGridLayout_specificType = 10;
  /**
   * Uses the same 0 to 10 numbering as the group above, because COUIGridRecyclerView holds the
   * same eleven values in the same order as COUIGridLayout.
   */
  public static int COUIGridRecyclerView_childGridNumber;
  public static int COUIGridRecyclerView_childHeight = 1;
  public static int COUIGridRecyclerView_childMinHeight = 2;
  public static int COUIGridRecyclerView_childMinWidth = 3;
  public static int COUIGridRecyclerView_childWidth = 4;
  public static int COUIGridRecyclerView_couiHorizontalGap = 5;
  public static int COUIGridRecyclerView_couiVerticalGap = 6;
  public static int COUIGridRecyclerView_gridMarginType = 7;
  public static int COUIGridRecyclerView_maxHorizontalGap = 8;
  public static int COUIGridRecyclerView_minHorizontalGap = 9;
  public static int COUIGridRecyclerView_specificType = 10;

  /**
   * Indexes into the two-entry COUIPercentWidthConstraintLayout_Layout array, so only 0 and 1 are
   * valid here; each _Layout group below follows the same pattern.
   */
  public static int COUIPercentWidthConstraintLayout_Layout_layout_gridNumber;
  public static int COUIPercentWidthConstraintLayout_Layout_layout_percentMode = 1;
  public static int COUIPercentWidthConstraintLayout_gridNumber;
  public static int COUIPercentWidthConstraintLayout_isParentChildHierarchy = 1;
  public static int COUIPercentWidthConstraintLayout_paddingSize = 2;
  public static int COUIPercentWidthConstraintLayout_paddingType = 3;
  public static int COUIPercentWidthConstraintLayout_percentIndentEnabled = 4;
  public static int COUIPercentWidthConstraintLayout_percentMode = 5;
  public static int COUIPercentWidthFrameLayout_Layout_layout_gridNumber;
  public static int COUIPercentWidthFrameLayout_Layout_layout_percentMode = 1;
  public static int COUIPercentWidthFrameLayout_gridNumber;
  public static int COUIPercentWidthFrameLayout_isParentChildHierarchy = 1;
  public static int COUIPercentWidthFrameLayout_paddingSize = 2;
  public static int COUIPercentWidthFrameLayout_paddingType = 3;
  public static int COUIPercentWidthFrameLayout_percentIndentEnabled = 4;
  public static int COUIPercentWidthFrameLayout_percentMode = 5;
  public static int COUIPercentWidthLinearLayout_Layout_layout_gridNumber;
  public static int COUIPercentWidthLinearLayout_Layout_layout_percentMode = 1;
  public static int COUIPercentWidthLinearLayout_gridNumber;
  public static int COUIPercentWidthLinearLayout_isParentChildHierarchy = 1;
  public static int COUIPercentWidthLinearLayout_paddingSize = 2;
  public static int COUIPercentWidthLinearLayout_paddingType = 3;
  public static int COUIPercentWidthLinearLayout_percentIndentEnabled = 4;
  public static int COUIPercentWidthLinearLayout_percentMode = 5;
  /**
   * Position 0 of COUIPercentWidthListView holds a different value from position 0 of the layout
   * arrays, while positions 1 to 5 hold the same values, so indices 1 to 5 pick the same entries
   * as in those groups.
   */
  public static int COUIPercentWidthListView_couiListGridNumber;
  public static int COUIPercentWidthListView_isParentChildHierarchy = 1;
  public static int COUIPercentWidthListView_paddingSize = 2;
  public static int COUIPercentWidthListView_paddingType = 3;
  public static int COUIPercentWidthListView_percentIndentEnabled = 4;
  public static int COUIPercentWidthListView_percentMode = 5;
  /**
   * COUIPercentWidthRecyclerView has only four entries, so this group stops at index 3 and has no
   * percentIndentEnabled or percentMode fields; index 4 or 5 on that array would throw
   * ArrayIndexOutOfBoundsException.
   */
  public static int COUIPercentWidthRecyclerView_couiRecyclerGridNumber;
  public static int COUIPercentWidthRecyclerView_isParentChildHierarchy = 1;
  public static int COUIPercentWidthRecyclerView_paddingSize = 2;
  public static int COUIPercentWidthRecyclerView_paddingType = 3;
  public static int COUIPercentWidthRelativeLayout_Layout_layout_gridNumber;
  public static int COUIPercentWidthRelativeLayout_Layout_layout_percentMode = 1;
  public static int COUIPercentWidthRelativeLayout_gridNumber;
  public static int COUIPercentWidthRelativeLayout_isParentChildHierarchy = 1;
  public static int COUIPercentWidthRelativeLayout_paddingSize = 2;
  public static int COUIPercentWidthRelativeLayout_paddingType = 3;
  public static int COUIPercentWidthRelativeLayout_percentIndentEnabled = 4;
  public static int COUIPercentWidthRelativeLayout_percentMode = 5;
  /**
   * Eleven entries at positions 0 to 10; for example, COUIGridLayout_specificType = 10 selects the
   * last one, 2130970126.
   */
  public static int[] COUIGridLayout = {2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130969140,
      2130969397, 2130969625, 2130969903, 2130969916, 2130970126};
  public static int[] COUIGridRecyclerView = {2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130969140,
      2130969397, 2130969625, 2130969903, 2130969916, 2130970126};
  /**
   * Holds the same six values as the FrameLayout, LinearLayout and RelativeLayout arrays, so one
   * index, such as paddingType = 3 picking 2130969990, reads the same entry from each.
   */
  public static int[] COUIPercentWidthConstraintLayout = {2130969626, 2130969711, 2130969986, 2130969990, 2130970005,
      2130970006};
  public static int[] COUIPercentWidthConstraintLayout_Layout = {2130969818, 2130969822};
  public static int[] COUIPercentWidthFrameLayout = {2130969626, 2130969711, 2130969986, 2130969990, 2130970005,
      2130970006};
  public static int[] COUIPercentWidthFrameLayout_Layout = {2130969818, 2130969822};
  public static int[] COUIPercentWidthLinearLayout = {2130969626, 2130969711, 2130969986, 2130969990, 2130970005,
      2130970006};
  public static int[] COUIPercentWidthLinearLayout_Layout = {2130969818, 2130969822};
  public static int[] COUIPercentWidthListView = {2130969175, 2130969711, 2130969986, 2130969990, 2130970005,
      2130970006};
  /**
   * Worked case: COUIPercentWidthRecyclerView_paddingType = 3 picks the last entry, 2130969990,
   * which is also the value at position 3 in the other percent-width arrays.
   */
  public static int[] COUIPercentWidthRecyclerView = {2130969224, 2130969711, 2130969986, 2130969990};
  public static int[] COUIPercentWidthRelativeLayout = {2130969626, 2130969711, 2130969986, 2130969990, 2130970005,
      2130970006};
  public static int[] COUIPercentWidthRelativeLayout_Layout = {2130969818, 2130969822};

}
