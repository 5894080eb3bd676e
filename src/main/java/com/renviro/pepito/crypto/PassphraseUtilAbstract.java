package com.renviro.pepito.crypto;

import android.content.Context;

import com.renviro.pepito.util.Base64;

import java.io.IOException;

/**
 * Keeps the PIN so that fingerprint and timeout unlocks can open the master secret.
 */
public abstract class PassphraseUtilAbstract {

    /**
     * Returns the stored bytes, or null when none are stored.
     */
    public abstract byte[] retrieve(Context context) throws IOException;

    public abstract void save(Context context, byte[] passphrase);

    /**
     * Stores the bytes as Base64 in the app's private preferences.
     */
    public static class PassprhaseUtil extends PassphraseUtilAbstract {

        private static final String PREFERENCES_NAME = "pepito_passphrase";
        private static final String PREF_PASSPHRASE = "passphrase";

        @Override
        public byte[] retrieve(Context context) throws IOException {
            String encoded = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(PREF_PASSPHRASE, null);
            return encoded == null ? null : Base64.decode(encoded);
        }

        @Override
        public void save(Context context, byte[] passphrase) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREF_PASSPHRASE, Base64.encodeBytes(passphrase))
                    .apply();
        }
    }
}
