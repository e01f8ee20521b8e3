/*
 * A TextView that gets one fixed look whichever constructor the inflater or code uses. Each
 * constructor calls applyDefaults after super, which sets a font loaded from the app's assets, a
 * text size, centred gravity and top padding.
 */
package com.garletra.android.framework.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class CustomAlertDialogTextView extends TextView {


    /**
     * Size in scaled pixels, read only inside applyDefaults, so changing it later has no effect
     * until applyDefaults runs again.
     */
    public int textSize = 17;

    public CustomAlertDialogTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaults();
    }

    public CustomAlertDialogTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaults();
    }

    public CustomAlertDialogTextView(Context context) {

        super(context);
        applyDefaults();
    }

    public void applyDefaults() {
        this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        this.setGravity(Gravity.CENTER);
        this.setPadding(0, 30, 0, 0);
    }

}
