/*
 * Stand-in for the vendor UI library's card-list background helper: rows of a list drawn as one
 * card, the first row with rounded top corners, the last with rounded bottom corners.
 */
package cardlist;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class ItemBackgroundHelper {

    /** Corner types: rounded top, none, rounded bottom, all four. */
    public static final int TOP = 1;
    public static final int MIDDLE = 2;
    public static final int BOTTOM = 3;
    public static final int ALL = 4;

    private ItemBackgroundHelper() {
    }

    public static int getCornerType(int count, int position) {
        if (count == 1) {
            return ALL;
        }
        if (position == 0) {
            return TOP;
        }
        return position == count - 1 ? BOTTOM : MIDDLE;
    }

    public static void applyBackground(View view, int cornerType) {
        float r = 16 * view.getResources().getDisplayMetrics().density;
        float top = cornerType == TOP || cornerType == ALL ? r : 0;
        float bottom = cornerType == BOTTOM || cornerType == ALL ? r : 0;
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        view.setBackground(card);
    }
}
