/*
 * Stand-in for the vendor UI library's check box, over AppCompatCheckBox. Its state is 0
 * (unchecked), 1 (partly checked) or 2 (checked).
 */
package com.garberex.appcompat.checkbox;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class COUICheckBox extends AppCompatCheckBox {

    private int state;

    public COUICheckBox(Context context) {
        super(context);
    }

    public COUICheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        setChecked(state == 2);
    }

    @Override
    public void setChecked(boolean checked) {
        state = checked ? 2 : 0;
        super.setChecked(checked);
    }
}
