/*
 * A Runnable, so it can be handed to JobManager.add, which runs it on a background thread. When
 * run, it builds a FriendShip protobuf from the status number and sends it with MessageSender,
 * using the recipient's expiry time.
 */
package com.renviro.pepito.jobs;

import android.content.Context;

import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.sms.MessageSender;
import com.renviro.pepito.sms.OutgoingFriendshipMessage;

import org.whispersystems.signalservice.internal.push.SignalServiceProtos.FriendShip;

/**
 * Sends a friendship request or answer: the status number is one of FriendshipManager's types.
 */
public class SendFriendshipMessageJob implements Runnable {

    private final Context   context;
    private final Recipient recipient;
    private final int       friendshipMessage;
    private final long      threadId;

    /** Stores the message in the recipient's own thread. */
    public SendFriendshipMessageJob(Context context, Recipient recipient, int friendshipMessage) {
        this(context, recipient, friendshipMessage, -1);
    }

    public SendFriendshipMessageJob(Context context, Recipient recipient, int friendshipMessage, long threadId) {
        // The application context is kept so that a job waiting in a queue does not hold on to an
        // activity.
        this.context           = context.getApplicationContext();
        this.recipient         = recipient;
        this.friendshipMessage = friendshipMessage;
        this.threadId          = threadId;
    }

    @Override
    public void run() {
        // forNumber returns null for a number that is no Status, and setStatus then throws
        // NullPointerException, so an unknown type fails here before anything is sent.
        FriendShip friendShip = FriendShip.newBuilder().setStatus(FriendShip.Status.forNumber(friendshipMessage)).build();
        // The recipient's expiry is multiplied by 1000 to get milliseconds, e.g. 30 becomes 30000.
        MessageSender.send(context, new OutgoingFriendshipMessage(recipient, friendShip, System.currentTimeMillis(),
                recipient.getExpireMessages() * 1000L), threadId, false, null);
    }
}
