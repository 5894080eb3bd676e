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
import com.renviro.pepito.util.TextSecurePreferences;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Delivers one stored message to "address" and marks it sent, or failed when the server refuses.
 */
public class SendMediaWorker extends Worker {

    private static final String TAG = SendMediaWorker.class.getSimpleName();

    public SendMediaWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context     context   = getApplicationContext();
        long        messageId = getInputData().getLong("messageID", -1);
        MmsDatabase database  = DatabaseFactory.getMmsDatabase(context);
        try (Cursor cursor = database.getMessage(messageId)) {
            if (!cursor.moveToFirst()) {
                throw new IOException("No message " + messageId);
            }
            String body = cursor.getString(cursor.getColumnIndexOrThrow(MmsDatabase.BODY));
            for (String destination : getDestinations(cursor.getString(cursor.getColumnIndexOrThrow(MmsDatabase.ADDRESS)))) {
                ApplicationContext.getInstance(context).getMessageServer()
                        .deliver(TextSecurePreferences.getLocalNumber(context), destination, body);
            }
            database.markAsSent(messageId);
            return Result.success();
        } catch (IOException e) {
            Log.w(TAG, e);
            database.markAsFailed(messageId);
            return Result.failure();
        }
    }

    /** The numbers the message stored for messageAddress goes to. */
    protected List<String> getDestinations(String messageAddress) {
        return Collections.singletonList(getInputData().getString("address"));
    }
}
