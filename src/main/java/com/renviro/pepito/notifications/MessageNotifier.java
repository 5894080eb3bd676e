package com.renviro.pepito.notifications;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.renviro.pepito.database.DatabaseFactory;

public class MessageNotifier {

    private static final int NOTIFICATION_ID = 1338;

    /**
     * Brings the message notification in line with the stored messages: with no unread message
     * left (this code receives none), the notification goes.
     */
    public static void updateNotification(Context context) {
        if (DatabaseFactory.getMmsDatabase(context).getUnreadCount() == 0) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        }
    }
}
