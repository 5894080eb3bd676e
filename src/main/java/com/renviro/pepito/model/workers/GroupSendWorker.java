package com.renviro.pepito.model.workers;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.MmsDatabase;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.stubs.MessageServer;
import com.renviro.pepito.util.TextSecurePreferences;

import java.io.IOException;

/**
 * Delivers one stored group message to every member but the local number, or only to "address"
 * when it is given, and marks it sent; failed when the server refuses any of them.
 */
public class GroupSendWorker extends Worker {

    private static final String TAG = GroupSendWorker.class.getSimpleName();

    public GroupSendWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context       context     = getApplicationContext();
        long          messageId   = getInputData().getLong("messageID", -1);
        String        only        = getInputData().getString("address");
        String        localNumber = TextSecurePreferences.getLocalNumber(context);
        MessageServer server      = ApplicationContext.getInstance(context).getMessageServer();
        MmsDatabase   database    = DatabaseFactory.getMmsDatabase(context);
        try (Cursor cursor = database.getMessage(messageId)) {
            if (!cursor.moveToFirst()) {
                throw new IOException("No message " + messageId);
            }
            String body    = cursor.getString(cursor.getColumnIndexOrThrow(MmsDatabase.BODY));
            String groupId = cursor.getString(cursor.getColumnIndexOrThrow(MmsDatabase.ADDRESS));
            for (Recipient member : DatabaseFactory.getGroupDatabase(context).getGroupMembers(groupId, false)) {
                String number = member.getAddress().serialize();
                if (only == null || only.equals(number)) {
                    server.deliver(localNumber, number, body);
                }
            }
            database.markAsSent(messageId);
            return Result.success();
        } catch (IOException e) {
            Log.w(TAG, e);
            database.markAsFailed(messageId);
            return Result.failure();
        }
    }
}
