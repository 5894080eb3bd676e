/*
 * Runs as a WorkManager job that reads one stored outgoing message and its attachment bytes from
 * MmsDatabase, then hands them to the message server once per destination. Subclasses choose the
 * destinations by overriding getDestinations, which receives the message's stored address. Every
 * destination is tried even after a refusal. Any IOException, including a missing message or an
 * unreadable attachment, ends in markAsFailed and Result.failure, which WorkManager does not
 * retry.
 */
package com.renviro.pepito.model.workers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.MmsDatabase;
import com.renviro.pepito.mms.PartAuthority;
import com.renviro.pepito.providers.PersistentBlobProvider;
import com.renviro.pepito.stubs.MessageServer;
import com.renviro.pepito.util.TextSecurePreferences;
import com.renviro.pepito.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Delivers one stored message with its attachments to "address" and marks it sent, or failed when
 * the server refuses or an attachment can't be read.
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
        // Defaults to -1 when the input data has no messageID.
        long        messageId = getInputData().getLong("messageID", -1);
        MmsDatabase database  = DatabaseFactory.getMmsDatabase(context);
        try (Cursor cursor = database.getMessage(messageId)) {
            if (!cursor.moveToFirst()) {
                throw new IOException("No message " + messageId);
            }
            String body = cursor.getString(cursor.getColumnIndexOrThrow(MmsDatabase.BODY));
            List<MessageServer.Part> parts = new LinkedList<>();
            // All attachments are read fully into memory before any delivery, so one unreadable
            // part fails the message before anyone receives it.
            try (Cursor part = database.getAttachments(messageId)) {
                while (part.moveToNext()) {
                    parts.add(new MessageServer.Part(part.getString(part.getColumnIndexOrThrow(MmsDatabase.PART_CONTENT_TYPE)),
                            read(context, Uri.parse(part.getString(part.getColumnIndexOrThrow(MmsDatabase.PART_URI))))));
                }
            }
            // Holds only the last refusal. Destinations that accepted the message keep it even
            // though the whole message is then marked failed.
            IOException refused = null;
            for (String destination : getDestinations(cursor.getString(cursor.getColumnIndexOrThrow(MmsDatabase.ADDRESS)))) {
                try {
                    ApplicationContext.getInstance(context).getMessageServer()
                            .deliver(TextSecurePreferences.getLocalNumber(context), destination, body, parts);
                } catch (IOException e) {
                    refused = e;
                }
            }
            if (refused != null) {
                throw refused;
            }
            database.markAsSent(messageId);
            return Result.success();
        } catch (IOException e) {
            Log.w(TAG, e);
            database.markAsFailed(messageId);
            return Result.failure();
        }
    }

    /**
     * Uris of the app's own part authority are read through PersistentBlobProvider, and all others
     * through the content resolver; either way the whole stream is buffered into one byte array.
     */
    private static byte[] read(Context context, Uri uri) throws IOException {
        try (InputStream in = PartAuthority.isLocalUri(uri) ? PersistentBlobProvider.getInstance(context).getStream(context, uri)
                                                            : context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Util.copy(in, out);
            return out.toByteArray();
        }
    }

    /** The numbers the message stored for messageAddress goes to. */
    protected List<String> getDestinations(String messageAddress) {
        // Ignores messageAddress and uses the input's address; when the input has no address, the
        // list holds a single null.
        return Collections.singletonList(getInputData().getString("address"));
    }
}
