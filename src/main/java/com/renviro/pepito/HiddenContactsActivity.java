package com.renviro.pepito;

public class HiddenContactsActivity extends PassphraseRequiredActionBarActivity {
}
