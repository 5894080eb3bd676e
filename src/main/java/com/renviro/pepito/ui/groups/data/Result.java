package com.renviro.pepito.ui.groups.data;

import com.renviro.pepito.recipients.Recipient;

/**
 * The answer to adding one member: the recipient, or null with the reason it was refused.
 */
public class Result {

    private final Recipient recipient;
    private final boolean   isPush;
    private final String    reason;

    public Result(Recipient recipient, boolean isPush, String reason) {
        this.recipient = recipient;
        this.isPush    = isPush;
        this.reason    = reason;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public boolean isPush() {
        return isPush;
    }

    public String getReason() {
        return reason;
    }
}
