// Stands in for com.google.android.material.textfield.TextInputLayout (Material): a LinearLayout whose hint goes to its text field.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    public TextInputLayout(Context context) { super(context); }
    public TextInputLayout(Context context, AttributeSet attrs) { super(context, attrs); setOrientation(VERTICAL); }

    /**
     * Hints child EditTexts, where the real layout draws a floating label.
     */
    public void setHint(CharSequence hint) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) ((EditText) child).setHint(hint);
        }
    }
}
