/*
 * Stand-in for the vendor UI library's input view: a layout around one COUIEditText.
 */
package com.garberex.appcompat.edittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class COUIInputView extends LinearLayout {

    private final COUIEditText editText;

    public COUIInputView(Context context) {
        this(context, null);
    }

    public COUIInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new COUIEditText(context);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public COUIEditText getEditText() {
        return editText;
    }

    /** 1 is a numeric password (a PIN), any other value a text password. */
    public void setPasswordType(int type) {
        editText.setInputType(type == 1
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
