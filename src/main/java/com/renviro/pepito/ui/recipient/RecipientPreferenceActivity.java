package com.renviro.pepito.ui.recipient;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;

public class RecipientPreferenceActivity extends PassphraseRequiredActionBarActivity {
}
