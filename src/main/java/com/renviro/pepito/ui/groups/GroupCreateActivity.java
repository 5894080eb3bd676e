package com.renviro.pepito.ui.groups;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;

public class GroupCreateActivity extends PassphraseRequiredActionBarActivity {
}
