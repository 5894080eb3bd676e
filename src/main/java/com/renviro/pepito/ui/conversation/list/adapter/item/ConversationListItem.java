package com.renviro.pepito.ui.conversation.list.adapter.item;

import com.renviro.pepito.recipients.Recipient;

/**
 * One row of the conversation list.
 */
public class ConversationListItem {

    private final Recipient recipient;
    private final long      threadId;
    private final int       preferential;

    public ConversationListItem(Recipient recipient, long threadId, int preferential) {
        this.recipient    = recipient;
        this.threadId     = threadId;
        this.preferential = preferential;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getPreferential() {
        return preferential;
    }
}
