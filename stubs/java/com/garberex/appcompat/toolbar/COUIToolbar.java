/*
 * Stand-in for the vendor UI library's toolbar, over AndroidX's Toolbar.
 */
package com.garberex.appcompat.toolbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class COUIToolbar extends Toolbar {

    private boolean titleCenter;

    public COUIToolbar(Context context) {
        super(context);
    }

    public COUIToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsTitleCenterStyle(boolean center) {
        titleCenter = center;
        centerTitle();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        centerTitle();
    }

    /** The TextView that shows the title, or null while there is no title. */
    public TextView getTitleView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), getTitle())) {
                return (TextView) child;
            }
        }
        return null;
    }

    private void centerTitle() {
        TextView titleView = getTitleView();
        if (titleView != null && titleCenter) {
            LayoutParams params = (LayoutParams) titleView.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            titleView.setLayoutParams(params);
        }
    }
}
