package com.renviro.pepito.util;

import android.app.Activity;

import java.util.Locale;

/**
 * Recreates an activity when the device language changed while it was in the background.
 */
public class DynamicLanguage {

    private Locale currentLocale;

    public void onCreate(Activity activity) {
        currentLocale = Locale.getDefault();
    }

    public void onResume(Activity activity) {
        if (!Locale.getDefault().equals(currentLocale)) {
            activity.recreate();
        }
    }
}
