package com.renviro.pepito.util;

import android.app.Activity;

import com.renviro.pepito.R;

/**
 * The app's theme without an action bar.
 */
public class DynamicNoActionBarTheme extends DynamicTheme {

    @Override
    protected int getSelectedTheme(Activity activity) {
        return R.style.TextSecure_LightNoActionBar;
    }
}
