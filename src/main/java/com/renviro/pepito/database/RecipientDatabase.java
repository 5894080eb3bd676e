/*
 * Stores per-address recipient settings (mute deadline, contact state, registration, message
 * expiry, system display name) in the recipient table, keyed by the serialized address. Every
 * setter goes through update(address, values), which updates the address's row and inserts it when
 * no row matched, so readers such as getSettings see no row until the first write. The block
 * column holds a ContactState id, which getAddressesWithState and ThreadDatabase's conversation
 * list filter on. Favourites are not stored here; they are passed on to the thread table's
 * preferential flag.
 */
package com.renviro.pepito.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.renviro.pepito.recipients.Recipient;

import java.util.LinkedList;
import java.util.List;

/**
 * Per-recipient settings, one row per address, created on the first write.
 */
public class RecipientDatabase {

    static final String TABLE_NAME          = "recipient";
    public static final String ADDRESS      = "address";
    public static final String MUTE_UNTIL   = "mute_until";
    public static final String BLOCK        = "block";
    public static final String REGISTERED   = "registered";
    public static final String EXPIRE_MESSAGES = "expire_messages";
    public static final String SYSTEM_DISPLAY_NAME = "system_display_name";

    /**
     * address is UNIQUE, so the insert in update can never make a second row for one address;
     * columns not written yet read back as 0 or null.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, " +
            ADDRESS + " TEXT UNIQUE, " + MUTE_UNTIL + " INTEGER DEFAULT 0, " + BLOCK + " INTEGER DEFAULT 0, " +
            REGISTERED + " INTEGER DEFAULT 0, " +
            EXPIRE_MESSAGES + " INTEGER DEFAULT 0, " + SYSTEM_DISPLAY_NAME + " TEXT)";

    public enum ContactState {
        NORMAL(0), HIDDEN(1);

        private final int id;

        ContactState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any id other than HIDDEN's 1 counts as NORMAL, so a stray stored value such as 5 shows
         * the contact.
         */
        public static ContactState fromId(int id) {
            return id == HIDDEN.id ? HIDDEN : NORMAL;
        }
    }

    public enum RegisteredState {
        UNKNOWN(0), REGISTERED(1), NOT_REGISTERED(2);

        private final int id;

        RegisteredState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * The ids equal the enum ordinals, so values()[id] maps 2 to NOT_REGISTERED; an id outside
         * 0..2 throws ArrayIndexOutOfBoundsException.
         */
        public static RegisteredState fromId(int id) {
            return values()[id];
        }
    }

    private final Context          context;
    private final SQLiteOpenHelper databaseHelper;

    RecipientDatabase(Context context, SQLiteOpenHelper databaseHelper) {
        this.context        = context;
        this.databaseHelper = databaseHelper;
    }

    /** The settings row of the address, or an empty cursor when none was written yet. */
    public Cursor getSettings(Address address) {
        return databaseHelper.getReadableDatabase().query(TABLE_NAME, null, ADDRESS + " = ?",
                new String[] {address.serialize()}, null, null, null);
    }

    /**
     * Filters on the block column, which holds ContactState ids, so HIDDEN lists the hidden
     * contacts' addresses in the table's row order.
     */
    public List<Address> getAddressesWithState(ContactState contactState) {
        List<Address> addresses = new LinkedList<>();
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {ADDRESS},
                BLOCK + " = ?", new String[] {String.valueOf(contactState.getId())}, null, null, null)) {
            while (cursor.moveToNext()) {
                addresses.add(Address.fromSerialized(cursor.getString(0)));
            }
        }
        return addresses;
    }

    public void setMuted(Recipient recipient, long until) {
        update(recipient.getAddress(), MUTE_UNTIL, until);
    }

    /** A favourite is a preferential thread. */
    public void setFavorite(Recipient recipient, boolean favorite) {
        // When the recipient has no thread, getThreadIdIfExistsFor gives -1 and the update matches
        // no row, so nothing is stored.
        ThreadDatabase threads = DatabaseFactory.getThreadDatabase(context);
        threads.setPrefential(threads.getThreadIdIfExistsFor(recipient), favorite ? 1 : 0);
    }

    /**
     * The int is stored as is in the block column; pass a ContactState id so that fromId and the
     * conversation list read it back correctly.
     */
    public void setBlocked(Recipient recipient, int contactState) {
        update(recipient.getAddress(), BLOCK, contactState);
    }

    public void setExpireMessages(Recipient recipient, int expiration) {
        update(recipient.getAddress(), EXPIRE_MESSAGES, expiration);
    }

    public void setRegistered(Address address, RegisteredState registeredState) {
        update(address, REGISTERED, registeredState.getId());
    }

    public void setSystemDisplayName(Address address, String name) {
        ContentValues values = new ContentValues();
        values.put(SYSTEM_DISPLAY_NAME, name);
        update(address, values);
    }

    private void update(Address address, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        update(address, values);
    }

    /**
     * Updates first and inserts only when no row matched; on insert the address is put into the
     * caller's values, so the new row carries both the address and the changed column.
     */
    private void update(Address address, ContentValues values) {
        if (databaseHelper.getWritableDatabase().update(TABLE_NAME, values, ADDRESS + " = ?",
                new String[] {address.serialize()}) == 0) {
            values.put(ADDRESS, address.serialize());
            databaseHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        }
    }
}
