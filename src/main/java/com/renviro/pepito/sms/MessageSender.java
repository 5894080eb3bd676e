package com.renviro.pepito.sms;

import android.content.Context;
import android.util.Log;

import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.mms.MmsException;
import com.renviro.pepito.mms.OutgoingMediaMessage;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.conversation.conversation.viewmodel.ConversationViewModel;

public class MessageSender {

    private static final String TAG = MessageSender.class.getSimpleName();

    /**
     * Stores the message in the outbox of the thread (the recipient's own thread when threadId is
     * -1) and queues its delivery: push groups through the group worker, everyone else through
     * the media worker. Returns the thread id.
     */
    public static long send(Context context, OutgoingMediaMessage message, long threadId, boolean forceSms,
                            Runnable insertListener) {
        Recipient recipient = message.getRecipient();
        if (threadId == -1) {
            threadId = DatabaseFactory.getThreadDatabase(context).getThreadIdFor(recipient, message.getDistributionType());
        }
        try {
            long    messageId = DatabaseFactory.getMmsDatabase(context).insertMessageOutbox(message, threadId, forceSms, insertListener);
            Address address   = recipient.getAddress();
            if (address.isGroup() && !address.isMmsGroup()) {
                new ConversationViewModel().sendGroupMessage(recipient, messageId, null);
            } else {
                new ConversationViewModel().sendMediaMessage(recipient, messageId);
            }
        } catch (MmsException e) {
            Log.w(TAG, e);
        }
        return threadId;
    }
}
