/*
 * Keeps one thread row per conversation, found by the recipient's serialized address, holding its
 * distribution type, date, message count, snippet, preferential flag and last-seen time.
 * getThreadIdFor looks the row up and creates it on first use; update(threadId) recomputes count,
 * snippet and date from the messages MmsDatabase returns for the thread, and clearHistory and
 * deleteConversation delete those messages first. The conversation list joins the recipient table
 * to split threads by the recipient's contact state. Writes go through updateThread, which matches
 * by id and changes nothing when the id has no row.
 */
package com.renviro.pepito.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renviro.pepito.recipients.Recipient;

/**
 * One row per conversation: its recipient, distribution type, snippet and counters.
 */
public class ThreadDatabase {

    static final String TABLE_NAME           = "thread";
    public static final String ID            = "_id";
    public static final String DATE          = "date";
    public static final String MESSAGE_COUNT = "message_count";
    public static final String ADDRESS       = "address";
    public static final String SNIPPET       = "snippet";
    public static final String TYPE          = "type";
    public static final String PREFERENTIAL  = "preferential";
    public static final String LAST_SEEN     = "last_seen";

    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY, " +
            DATE + " INTEGER DEFAULT 0, " + MESSAGE_COUNT + " INTEGER DEFAULT 0, " + ADDRESS + " TEXT, " +
            SNIPPET + " TEXT, " + TYPE + " INTEGER DEFAULT 0, " + PREFERENTIAL + " INTEGER DEFAULT 0, " +
            LAST_SEEN + " INTEGER DEFAULT 0)";

    private final Context          context;
    private final SQLiteOpenHelper databaseHelper;

    ThreadDatabase(Context context, SQLiteOpenHelper databaseHelper) {
        this.context        = context;
        this.databaseHelper = databaseHelper;
    }

    /** The recipient's thread, created with the given distribution type when there is none. */
    public long getThreadIdFor(Recipient recipient, int distributionType) {
        long threadId = getThreadIdIfExistsFor(recipient);
        if (threadId != -1) {
            return threadId;
        }
        ContentValues values = new ContentValues();
        values.put(ADDRESS, recipient.getAddress().serialize());
        values.put(TYPE, distributionType);
        values.put(DATE, System.currentTimeMillis());
        // insert returns the new row id, or -1 when the insert fails.
        return databaseHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public long getThreadIdIfExistsFor(Recipient recipient) {
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {ID},
                ADDRESS + " = ?", new String[] {recipient.getAddress().serialize()}, null, null, null)) {
            // Returns the first matching id; -1 means no thread, which is what getThreadIdFor
            // tests for.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    public Recipient getRecipientForThreadId(long threadId) {
        try (Cursor cursor = query(threadId, ADDRESS)) {
            // null when the id has no thread row.
            return cursor.moveToFirst() ? Recipient.from(context, Address.fromSerialized(cursor.getString(0)), false) : null;
        }
    }

    /**
     * The list of conversations, preferential ones first, then the newest; threads of hidden
     * contacts are left out, or with hidden, they alone are listed.
     */
    public Cursor getConversationList(boolean hidden) {
        // LEFT JOIN keeps threads whose address has no recipient row, and IFNULL turns their
        // missing block into 0, so they count as not hidden. Example with HIDDEN's id 1: a thread
        // with block 1 is listed only when hidden is true, while block 0 or no recipient row is
        // listed only when it is false. Preferential threads sort before the rest, each group
        // newest date first.
        return databaseHelper.getReadableDatabase().rawQuery("SELECT t.* FROM " + TABLE_NAME + " t LEFT JOIN " +
                RecipientDatabase.TABLE_NAME + " r ON r." + RecipientDatabase.ADDRESS + " = t." + ADDRESS +
                " WHERE " + (hidden ? "" : "NOT ") + "IFNULL(r." + RecipientDatabase.BLOCK + " = ?, 0)" +
                " ORDER BY t." + PREFERENTIAL + " DESC, t." + DATE + " DESC",
                new String[] {String.valueOf(RecipientDatabase.ContactState.HIDDEN.getId())});
    }

    /** Whether the address's thread is preferential, which the list's menu also calls favourite. */
    public boolean isPreferential(Address address) {
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {ID},
                ADDRESS + " = ? AND " + PREFERENTIAL + " = 1", new String[] {address.serialize()}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public void setPrefential(long threadId, int preferential) {
        ContentValues values = new ContentValues();
        values.put(PREFERENTIAL, preferential);
        updateThread(threadId, values);
    }

    public long getLastSeen(long threadId) {
        try (Cursor cursor = query(threadId, LAST_SEEN)) {
            // 0 when the thread has no row, so every message time is later than a missing
            // last-seen time.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public void setLastSeen(long threadId) {
        ContentValues values = new ContentValues();
        values.put(LAST_SEEN, System.currentTimeMillis());
        updateThread(threadId, values);
    }

    public void deleteConversation(long threadId) {
        DatabaseFactory.getMmsDatabase(context).deleteThread(threadId);
        databaseHelper.getWritableDatabase().delete(TABLE_NAME, ID + " = ?", new String[] {String.valueOf(threadId)});
    }

    public void clearHistory(long threadId) {
        DatabaseFactory.getMmsDatabase(context).deleteThread(threadId);
        // After the messages are gone, update sets the count to 0 and the snippet to null but
        // keeps the old date, since the date is only written when a message is found.
        update(threadId);
    }

    /** Brings the thread's count, snippet and date in line with its messages. */
    void update(long threadId) {
        // Defaults for an empty thread: count 0 and no snippet; the date is left out so it keeps
        // its stored value.
        ContentValues values = new ContentValues();
        values.put(MESSAGE_COUNT, 0);
        values.putNull(SNIPPET);
        // Limit 0 loads every message of the thread, so getCount is the full message count.
        try (Cursor cursor = DatabaseFactory.getMmsDatabase(context).getConversation(threadId, 0)) {
            values.put(MESSAGE_COUNT, cursor.getCount());
            // Snippet and date come from the first row the cursor returns.
            if (cursor.moveToFirst()) {
                values.put(SNIPPET, DatabaseFactory.getMmsDatabase(context).getDisplayText(cursor));
                values.put(DATE, cursor.getLong(cursor.getColumnIndexOrThrow(MmsDatabase.DATE_SENT)));
            }
        }
        updateThread(threadId, values);
    }

    /**
     * Reads one column of the thread with the given id; callers use moveToFirst to detect a
     * missing row.
     */
    private Cursor query(long threadId, String column) {
        return databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {column}, ID + " = ?",
                new String[] {String.valueOf(threadId)}, null, null, null);
    }

    private void updateThread(long threadId, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The number of changed rows is not checked, so an id with no row changes nothing.
        db.update(TABLE_NAME, values, ID + " = ?", new String[] {String.valueOf(threadId)});
    }
}
