/*
 * Loads a thread's messages on a background thread through AsyncTaskLoader and keeps the last
 * cursor, so a restart hands it out again instead of querying again. deliverResult swaps in the
 * new cursor and closes the one it replaced, and onReset closes the kept one.
 */
package com.renviro.pepito.database.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.renviro.pepito.database.DatabaseFactory;

/**
 * Loads a thread's messages, at most limit of them (0 for all), with the thread's last-seen time
 * as it was when they were loaded.
 */
public class ConversationLoader extends AsyncTaskLoader<Cursor> {

    private final long threadId;
    private final long limit;
    private long       lastSeen;
    private Cursor     cursor;

    public ConversationLoader(Context context, long threadId, long limit) {
        super(context);
        this.threadId = threadId;
        this.limit    = limit;
    }

    public boolean hasLimit() {
        return limit > 0;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    @Override
    public Cursor loadInBackground() {
        // Read before the messages are queried, so getLastSeen matches this load even if
        // setLastSeen runs later.
        lastSeen = DatabaseFactory.getThreadDatabase(getContext()).getLastSeen(threadId);
        return DatabaseFactory.getMmsDatabase(getContext()).getConversation(threadId, limit);
    }

    @Override
    public void deliverResult(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // A stopped loader keeps the cursor without handing it out; onStartLoading delivers it
        // once started.
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        // The old cursor is closed only after the new one is delivered, and not at all when the
        // same cursor is delivered again from onStartLoading.
        if (oldCursor != null && oldCursor != newCursor) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
    }
}
