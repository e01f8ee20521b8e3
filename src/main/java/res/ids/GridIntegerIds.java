package res.ids;

/**
 * Four named int values in public, non-final static fields, which any code can read or reassign.
 */
public abstract class GridIntegerIds {

  public static int grid_guide_column_bottom_sheet_dialog = 2131361822;
  public static int grid_guide_column_preference = 2131361823;
  public static int grid_percent_card_list_flag = 2131361824;
  public static int grid_percent_list_flag = 2131361825;

}
