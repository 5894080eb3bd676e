/*
 * Holds a group's recipient and a thread id in final fields set once by the constructor; the two
 * getters only return them and compute nothing.
 */
package com.renviro.pepito.ui.groups.data;

import com.renviro.pepito.recipients.Recipient;

public class GroupActionResult {

    private final Recipient groupRecipient;
    private final long      threadId;

    public GroupActionResult(Recipient groupRecipient, long threadId) {
        this.groupRecipient = groupRecipient;
        this.threadId       = threadId;
    }

    public Recipient getGroupRecipient() {
        return groupRecipient;
    }

    public long getThreadId() {
        return threadId;
    }
}
