/*
 * Stores outgoing messages and their attachment rows in two tables through the shared helper, and
 * reads them back as cursors for a thread or for one message. Each message gets a kind, an index
 * into a string array, so that group and friendship messages can show fixed text. getDisplayText
 * builds a row's preview from that text or from the body, followed by the attachment names.
 * markAsSent and markAsFailed move a message out of OUTBOX, and deleteThread keeps outbox rows
 * alive by detaching them from the thread.
 */
package com.renviro.pepito.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.renviro.pepito.R;
import com.renviro.pepito.mms.MmsException;
import com.renviro.pepito.mms.OutgoingGroupMediaMessage;
import com.renviro.pepito.mms.OutgoingMediaMessage;
import com.renviro.pepito.mms.SlideDeck;
import com.renviro.pepito.sms.OutgoingFriendshipMessage;
import com.renviro.pepito.util.FileUtils;

import java.io.IOException;

/**
 * The messages of every thread, with their attachments (parts) in a table of their own.
 */
public class MmsDatabase {

    static final String TABLE_NAME = "mms";
    public static final String ID                = "_id";
    public static final String THREAD_ID         = "thread_id";
    public static final String ADDRESS           = "address";
    public static final String DATE_SENT         = "date_sent";
    public static final String BODY              = "body";
    public static final String MESSAGE_BOX       = "msg_box";
    public static final String READ              = "read";
    public static final String EXPIRES_IN        = "expires_in";
    public static final String DISTRIBUTION_TYPE = "distribution_type";
    public static final String KIND              = "kind";

    /**
     * Values of msg_box; insertMessageOutbox always starts a message at OUTBOX.
     */
    public static final int OUTBOX = 1;
    public static final int SENT   = 2;
    public static final int FAILED = 3;

    private static final String PART_TABLE_NAME = "part";
    public static final String PART_MMS_ID       = "mid";
    public static final String PART_URI          = "uri";
    public static final String PART_CONTENT_TYPE = "ct";

    /**
     * read defaults to 1 and insertMessageOutbox never sets it, so rows stored here don't count in
     * getUnreadCount.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY, " +
            THREAD_ID + " INTEGER, " + ADDRESS + " TEXT, " + DATE_SENT + " INTEGER, " + BODY + " TEXT, " +
            MESSAGE_BOX + " INTEGER, " + READ + " INTEGER DEFAULT 1, " + EXPIRES_IN + " INTEGER DEFAULT 0, " +
            DISTRIBUTION_TYPE + " INTEGER DEFAULT 0, " + KIND + " INTEGER DEFAULT 0)";

    static final String CREATE_PART_TABLE = "CREATE TABLE " + PART_TABLE_NAME + " (_id INTEGER PRIMARY KEY, " +
            PART_MMS_ID + " INTEGER, " + PART_URI + " TEXT, " + PART_CONTENT_TYPE + " TEXT)";

    private final Context          context;
    private final SQLiteOpenHelper databaseHelper;

    MmsDatabase(Context context, SQLiteOpenHelper databaseHelper) {
        this.context        = context;
        this.databaseHelper = databaseHelper;
    }

    /**
     * Stores the message and its attachments in the thread's outbox and brings the thread up to
     * date. The listener, when given, runs once the message is stored.
     */
    public long insertMessageOutbox(OutgoingMediaMessage message, long threadId, boolean forceSms,
                                    Runnable insertListener) throws MmsException {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(THREAD_ID, threadId);
        values.put(ADDRESS, message.getRecipient().getAddress().serialize());
        values.put(DATE_SENT, message.getSentTimeMillis());
        values.put(BODY, message.getBody());
        values.put(MESSAGE_BOX, OUTBOX);
        values.put(EXPIRES_IN, message.getExpiresIn());
        values.put(DISTRIBUTION_TYPE, message.getDistributionType());
        values.put(KIND, getKind(message));

        // The message row and its parts go into one transaction.
        db.beginTransaction();
        try {
            long messageId = db.insert(TABLE_NAME, null, values);
            // insert returns -1 instead of throwing; the exception skips setTransactionSuccessful,
            // so endTransaction rolls the insert back.
            if (messageId == -1) {
                throw new MmsException("Message not stored");
            }
            for (SlideDeck.Slide slide : message.getAttachments()) {
                ContentValues part = new ContentValues();
                part.put(PART_MMS_ID, messageId);
                // String.valueOf stores a null Uri as the text "null".
                part.put(PART_URI, String.valueOf(slide.getUri()));
                part.put(PART_CONTENT_TYPE, slide.getContentType());
                db.insert(PART_TABLE_NAME, null, part);
            }
            // Marked successful before the thread update and the listener, so the inserts still
            // commit at endTransaction if either of them throws; both run while the transaction is
            // still open.
            db.setTransactionSuccessful();
            DatabaseFactory.getThreadDatabase(context).update(threadId);
            if (insertListener != null) {
                insertListener.run();
            }
            return messageId;
        } finally {
            db.endTransaction();
        }
    }

    /** The thread's messages, newest first; a limit of 0 returns them all. */
    public Cursor getConversation(long threadId, long limit) {
        // Ties on date_sent fall back to _id, newest row first; the caller must close the cursor.
        return databaseHelper.getReadableDatabase().query(TABLE_NAME, null, THREAD_ID + " = ?",
                new String[] {String.valueOf(threadId)}, null, null, DATE_SENT + " DESC, " + ID + " DESC",
                limit > 0 ? String.valueOf(limit) : null);
    }

    public Cursor getMessage(long messageId) {
        return databaseHelper.getReadableDatabase().query(TABLE_NAME, null, ID + " = ?",
                new String[] {String.valueOf(messageId)}, null, null, null);
    }

    public Cursor getAttachments(long messageId) {
        return databaseHelper.getReadableDatabase().query(PART_TABLE_NAME, null, PART_MMS_ID + " = ?",
                new String[] {String.valueOf(messageId)}, null, null, null);
    }

    public int getUnreadCount() {
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {ID},
                READ + " = 0", null, null, null, null)) {
            // Counts rows with read = 0 across all threads.
            return cursor.getCount();
        }
    }

    public void markAsSent(long messageId) {
        setMessageBox(messageId, SENT);
    }

    public void markAsFailed(long messageId) {
        setMessageBox(messageId, FAILED);
    }

    /**
     * Deletes the thread's messages. Those still in the outbox are only taken out of the thread,
     * so that their queued delivery (a group QUIT sent just before the thread goes) still finds them.
     */
    void deleteThread(long threadId) {
        String[] args = {String.valueOf(threadId)};
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues detached = new ContentValues();
        detached.putNull(THREAD_ID);
        // Must run before the deletes: these rows then have a null thread_id, so they escape both
        // the part delete and the message delete and keep their attachments.
        db.update(TABLE_NAME, detached, THREAD_ID + " = ? AND " + MESSAGE_BOX + " = ?", new String[] {args[0], String.valueOf(OUTBOX)});
        // Parts are deleted before messages because the subquery finds them through the message
        // rows that the next delete removes.
        db.delete(PART_TABLE_NAME, PART_MMS_ID + " IN (SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + THREAD_ID + " = ?)", args);
        db.delete(TABLE_NAME, THREAD_ID + " = ?", args);
    }

    /**
     * What a row shows: the text of its kind, or else its body, then the names of its attachments
     * (their content type when a name can't be had).
     */
    public String getDisplayText(Cursor message) {
        int kind = message.getInt(message.getColumnIndexOrThrow(KIND));
        String body = kind == 0 ? message.getString(message.getColumnIndexOrThrow(BODY))
                                : context.getResources().getStringArray(R.array.MmsDatabase_kinds)[kind];
        StringBuilder text = new StringBuilder(body == null ? "" : body);
        // Parts are looked up by the message's _id, so the cursor must include the _id, kind and
        // body columns; getConversation and getMessage return all columns.
        try (Cursor parts = getAttachments(message.getLong(message.getColumnIndexOrThrow(ID)))) {
            while (parts.moveToNext()) {
                String name;
                try {
                    name = FileUtils.getFileNameFromUri(context, Uri.parse(parts.getString(parts.getColumnIndexOrThrow(PART_URI))));
                } catch (IOException e) {
                    // When the name lookup throws IOException, the part's content type is shown
                    // instead.
                    name = parts.getString(parts.getColumnIndexOrThrow(PART_CONTENT_TYPE));
                }
                // A newline goes before a part only when text precedes it: a body "hi" with one
                // photo gives "hi", a newline, then "📎 name"; with no body the result starts with
                // "📎 name".
                text.append(text.length() > 0 ? "\n" : "").append("📎 ").append(name);
            }
        }
        return text.toString();
    }

    /**
     * The index of R.array.MmsDatabase_kinds: 0 for a plain message, the group context's type for
     * a group message, 5 past the status (-1 to 3) for a friendship message.
     */
    private static int getKind(OutgoingMediaMessage message) {
        if (message instanceof OutgoingGroupMediaMessage) {
            return ((OutgoingGroupMediaMessage) message).getGroupContext().getType().getNumber();
        }
        // Friendship statuses -1 to 3 map to indexes 4 to 8, so status 2 gives 7. The cast depends
        // on isFriendshipMessage being true only for an OutgoingFriendshipMessage; otherwise it
        // throws ClassCastException.
        return message.isFriendshipMessage() ? 5 + ((OutgoingFriendshipMessage) message).getFriendShip().getStatus().getNumber() : 0;
    }

    private void setMessageBox(long messageId, int box) {
        ContentValues values = new ContentValues();
        values.put(MESSAGE_BOX, box);
        // Changes only msg_box; the thread row is not brought up to date here.
        databaseHelper.getWritableDatabase().update(TABLE_NAME, values, ID + " = ?", new String[] {String.valueOf(messageId)});
    }
}
