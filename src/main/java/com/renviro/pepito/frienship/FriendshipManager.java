/*
 * Queues friendship messages to a recipient as background jobs on the application's job manager.
 * Each method only adds a SendFriendshipMessageJob; nothing is sent inline. The int constants are
 * public codes, with -1 named as the default.
 */
package com.renviro.pepito.frienship;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.jobs.SendFriendshipMessageJob;
import com.renviro.pepito.recipients.Recipient;

public class FriendshipManager {

    public static final int FRIENDSHIP_SENDED_TYPE = 0;
    public static final int FRIENDSHIP_ALLOWED_TYPE = 1;
    public static final int FRIENDSHIP_DENIED_TYPE = 2;
    public static final int FRIENDSHIP_EXPIRED_TYPE = 3;
    public static final int FRIENDSHIP_DEFAULT_TYPE = -1;

    private static final String TAG = FriendshipManager.class.getSimpleName();

    /**
     * Queues a job carrying the recipient, the message code and the thread id.
     */
    public static void sendFriendshipRequest(@NonNull Context context, @NonNull Recipient recipient, @NonNull int friendshipMessage, long threadId) {


        ApplicationContext.getInstance(context)
                .getJobManager()
                .add(new SendFriendshipMessageJob(context, recipient, friendshipMessage, threadId));

    }


    /**
     * The only variant that builds the job without a thread id.
     */
    public static void sendFriendshipAnswer(@NonNull Context context, @NonNull Recipient recipient, @NonNull int friendshipMessage) {


        ApplicationContext.getInstance(context)
                .getJobManager()
                .add(new SendFriendshipMessageJob(context, recipient, friendshipMessage));

    }

    /**
     * Builds exactly the same job as sendFriendshipRequest, so a request and an answer differ only
     * in the friendshipMessage value passed.
     */
    public static void sendFriendshipAnswer(@NonNull Context context, @NonNull Recipient recipient, @NonNull int friendshipMessage, long threadId) {


        ApplicationContext.getInstance(context)
                .getJobManager()
                .add(new SendFriendshipMessageJob(context, recipient, friendshipMessage, threadId));

    }

}
