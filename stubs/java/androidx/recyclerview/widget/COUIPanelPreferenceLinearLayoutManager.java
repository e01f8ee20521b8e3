package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for the vendor UI library's layout manager of panel lists; a plain vertical
 * LinearLayoutManager.
 */
public class COUIPanelPreferenceLinearLayoutManager extends LinearLayoutManager {

    public COUIPanelPreferenceLinearLayoutManager(Context context) {
        super(context);
    }
}
