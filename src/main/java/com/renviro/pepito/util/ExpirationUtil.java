/*
 * Turns an expiration time in seconds into localized text. It picks the largest unit the value
 * reaches and divides by that unit, and quantity fetches the matching plural string.
 */
package com.renviro.pepito.util;

import android.content.Context;

import com.renviro.pepito.R;

import java.util.concurrent.TimeUnit;

public class ExpirationUtil {

    /**
     * Unit sizes in seconds: MINUTE is 60, HOUR is 3600, DAY is 86400 and WEEK is 604800.
     */
    private static final int MINUTE = (int) TimeUnit.MINUTES.toSeconds(1);
    private static final int HOUR = (int) TimeUnit.HOURS.toSeconds(1);
    private static final int DAY = (int) TimeUnit.DAYS.toSeconds(1);
    private static final int WEEK = 7 * DAY;

    /**
     * Seconds as text in the largest whole unit, e.g. 300 gives "5 minutos"; 0 gives the "off"
     * text. A remainder is dropped: 90 gives "1 minuto".
     */
    public static String getExpirationDisplayValue(Context context, int expirationTime) {
        // Negative values are treated like 0.
        if (expirationTime <= 0) {
            return context.getString(R.string.expiration_off);
        } else if (expirationTime < MINUTE) {
            return quantity(context, R.plurals.expiration_seconds, expirationTime);
        } else if (expirationTime < HOUR) {
            return quantity(context, R.plurals.expiration_minutes, expirationTime / MINUTE);
        } else if (expirationTime < DAY) {
            // For example, 7200 is below DAY, so it gives 7200 / 3600 = 2 hours.
            return quantity(context, R.plurals.expiration_hours, expirationTime / HOUR);
        } else if (expirationTime < WEEK) {
            return quantity(context, R.plurals.expiration_days, expirationTime / DAY);
        } else {
            return quantity(context, R.plurals.expiration_weeks, expirationTime / WEEK);
        }
    }

    private static String quantity(Context context, int pluralsId, int count) {
        // count is passed twice: once to choose the plural form, and once as the format argument
        // that fills the string.
        return context.getResources().getQuantityString(pluralsId, count, count);
    }
}
