package com.renviro.pepito;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.renviro.pepito.util.TextSecurePreferences;

/**
 * Base of the screens behind the lock: while screen lock is on and the app is not unlocked, it
 * sends to the PIN prompt, which comes back to this screen's intent once unlocked.
 */
public abstract class PassphraseRequiredActionBarActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextSecurePreferences.isScreenLockEnabled(this) && ApplicationContext.getInstance(this).getMasterSecret() == null) {
            Intent intent = new Intent(this, PassphrasePromptActivity.class);
            intent.putExtra("next_intent", getIntent());
            startActivity(intent);
            finish();
            return;
        }
        onCreate(savedInstanceState, true);
    }

    protected void onCreate(Bundle savedInstanceState, boolean ready) {
    }
}
