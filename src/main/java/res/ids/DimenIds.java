/*
 * Holds named int values in public static fields that other code reads by name. The fields are not
 * final, so they are not compile-time constants, and any assignment elsewhere changes what later
 * readers see.
 */
package res.ids;

public abstract class DimenIds {

  public static int coui_fragment_gap_width = 2131165669;
  public static int coui_main_fragment_max_width = 2131165826;
  public static int coui_main_fragment_min_width = 2131165827;
  public static int grid_guide_column_card_margin_end = 2131166288;
  public static int grid_guide_column_card_margin_start = 2131166289;
  public static int grid_guide_column_default_margin_end = 2131166290;
  public static int grid_guide_column_default_margin_start = 2131166291;
  public static int grid_guide_column_gap = 2131166292;

}
