/*
 * Wraps an activity's findViewById so that the type of the caller's variable picks the View
 * subtype, with no cast at the call.
 */
package com.renviro.pepito.util;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

public class ViewUtil {

    /**
     * findViewById typed by the caller's variable.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(@NonNull Activity parent, @IdRes int resId) {
        // The cast is unchecked, so a wrong target type fails at the caller's assignment, not
        // here.
        return (T) parent.findViewById(resId);
    }
}
