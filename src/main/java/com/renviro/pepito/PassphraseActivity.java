package com.renviro.pepito;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.renviro.pepito.crypto.MasterSecret;

/**
 * Base of the screens that unlock the app.
 */
public abstract class PassphraseActivity extends AppCompatActivity {

    /** Keeps the secret for the process, goes on to the "next_intent" extra if any, and closes. */
    protected void setMasterSecret(MasterSecret masterSecret) {
        ApplicationContext.getInstance(this).setMasterSecret(masterSecret);
        Intent nextIntent = getIntent().getParcelableExtra("next_intent");
        if (nextIntent != null) {
            startActivity(nextIntent);
        }
        finish();
    }

    protected abstract void cleanup();
}
