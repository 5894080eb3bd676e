package com.renviro.pepito.util;

import android.app.Activity;

import com.renviro.pepito.R;

/**
 * Applies the app's theme to an activity and recreates it if the theme changes.
 */
public class DynamicTheme {

    private int currentTheme;

    public void onCreate(Activity activity) {
        currentTheme = getSelectedTheme(activity);
        activity.setTheme(currentTheme);
    }

    public void onResume(Activity activity) {
        if (currentTheme != getSelectedTheme(activity)) {
            activity.recreate();
        }
    }

    protected int getSelectedTheme(Activity activity) {
        return R.style.TextSecure_LightTheme;
    }
}
