package com.renviro.pepito.ui.contacts;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;

/**
 * Picks contacts: extra "multi_select" (boolean) allows several; the result (RESULT_OK) holds the
 * picked ones as an ArrayList of Address under "addresses".
 */
public class ContactSelectionActivity extends PassphraseRequiredActionBarActivity {
}
