/*
 * Stand-in for the vendor UI library's layout manager of panel lists; a plain vertical
 * LinearLayoutManager.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class COUIPanelPreferenceLinearLayoutManager extends LinearLayoutManager {

    public COUIPanelPreferenceLinearLayoutManager(Context context) {
        super(context);
    }
}
