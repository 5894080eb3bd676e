package com.renviro.pepito;

import android.os.Bundle;

/**
 * The conversations of the contacts hidden from the conversation list, with the list's own context
 * menu, which here shows a contact again. Opened behind the PIN, with "display_mode".
 */
public class HiddenContactsActivity extends PassphraseRequiredActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean ready) {
        setTitle(R.string.HiddenContactsActivity_title);
        setContentView(R.layout.conversation_list_activity);
    }
}
