/*
 * An EditText with one helper that reads its text without surrounding whitespace.
 */
package com.renviro.pepito.components;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The message text field.
 */
public class ComposeText extends AppCompatEditText {

    public ComposeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComposeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getTextTrimmed() {
        // Strips leading and trailing whitespace, so "  hi \n" gives "hi" and a blank field gives
        // an empty string.
        return getText().toString().trim();
    }
}
