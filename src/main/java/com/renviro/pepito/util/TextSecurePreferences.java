/*
 * Reads and writes five keys in the default SharedPreferences, each through a get/set pair. Each
 * getter returns a fixed default (null, 0 or false) while its key has never been written. Setters
 * use apply, which updates the in-memory values at once and writes to disk in the background. A
 * following get therefore sees the new value, but a process death right after the call may lose
 * it.
 */
package com.renviro.pepito.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class TextSecurePreferences {

    /**
     * These key strings name the stored values, so renaming one leaves values saved under the old
     * key unread.
     */
    private static final String LOCAL_NUMBER_PREF = "pref_local_number";
    private static final String LOCK_SCREEN_TIMEOUT_EXPIRATION_PREF = "pref_lock_screen_timeout_expiration";
    private static final String SCREEN_LOCK_ENABLED_PREF = "pref_screen_lock_enabled";
    private static final String LOCK_SCREEN_BLOCK_ATTEMPTS_PREF = "pref_lock_screen_block_attempts";
    private static final String LOCK_SCREEN_BLOCK_ATTEMPTS_TIME_PREF = "pref_lock_screen_block_attempts_time";

    /**
     * The user's own number, or null before it is set.
     */
    public static String getLocalNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LOCAL_NUMBER_PREF, null);
    }

    /**
     * Passing null removes the stored number, and getLocalNumber then returns null again.
     */
    public static void setLocalNumber(Context context, String localNumber) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LOCAL_NUMBER_PREF, localNumber).apply();
    }

    /**
     * Time in milliseconds after which the lock screen asks for the PIN again; 0 when none.
     */
    public static long getLockScreenTimeoutExpiration(Context context) {
        // Stored as a long. Reading this key with getInt or another type throws
        // ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LOCK_SCREEN_TIMEOUT_EXPIRATION_PREF, 0);
    }

    public static void setLockScreenTimeoutExpiration(Context context, long expiration) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LOCK_SCREEN_TIMEOUT_EXPIRATION_PREF, expiration).apply();
    }

    public static boolean isScreenLockEnabled(Context context) {
        // Off until it is set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SCREEN_LOCK_ENABLED_PREF, false);
    }

    public static void setScreenLockEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SCREEN_LOCK_ENABLED_PREF, enabled).apply();
    }

    /**
     * Wrong PINs typed since the last right one.
     */
    public static int getLockScreenBlockAttempts(Context context) {
        // The count lives in preferences, so it survives restarts until it is set again.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(LOCK_SCREEN_BLOCK_ATTEMPTS_PREF, 0);
    }

    public static void setLockScreenBlockAttempts(Context context, int attempts) {
        // Written with apply like every setter here, so a read right after sees the new count.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(LOCK_SCREEN_BLOCK_ATTEMPTS_PREF, attempts).apply();
    }

    /**
     * Time in milliseconds until which the keypad stays blocked; 0 when not blocked.
     */
    public static long getLockScreenBlockAttemptsTime(Context context) {
        // Stored as a long, like the timeout expiration, and 0 until it is written.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LOCK_SCREEN_BLOCK_ATTEMPTS_TIME_PREF, 0);
    }

    public static void setLockScreenBlockAttemptsTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LOCK_SCREEN_BLOCK_ATTEMPTS_TIME_PREF, time).apply();
    }
}
