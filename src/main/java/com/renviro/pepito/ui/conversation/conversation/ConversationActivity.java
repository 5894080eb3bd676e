package com.renviro.pepito.ui.conversation.conversation;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;
import com.renviro.pepito.components.ComposeText;

public class ConversationActivity extends PassphraseRequiredActionBarActivity {

    public static ConversationActivity instance;

    public ComposeText composeText;

    public void sendMessage() {
    }
}
