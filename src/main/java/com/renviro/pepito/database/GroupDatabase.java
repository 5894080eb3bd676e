/*
 * Reads and writes group rows through the shared helper. Members are stored sorted by serialized
 * address and joined by commas, so getOrCreateGroupForMembers can find an existing group by
 * comparing that one string. create inserts a bare row and fills it through update. Reads split
 * the strings back into Address lists and, for member and admin queries, into Recipients, with the
 * local number left out on request.
 */
package com.renviro.pepito.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.util.GroupUtil;
import com.renviro.pepito.util.TextSecurePreferences;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.whispersystems.libsignal.util.guava.Optional;

/**
 * One row per group: its title, avatar, members and admins (serialized addresses joined by
 * commas) and whether the local user is still in it.
 */
public class GroupDatabase {

    static final String TABLE_NAME = "groups";
    private static final String GROUP_ID = "group_id";
    private static final String TITLE    = "title";
    private static final String MEMBERS  = "members";
    private static final String ADMINS   = "admins";
    private static final String AVATAR   = "avatar";
    private static final String ACTIVE   = "active";

    /**
     * group_id is UNIQUE, and active starts at 1, so a new group counts as joined.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, " +
            GROUP_ID + " TEXT UNIQUE, " + TITLE + " TEXT, " + MEMBERS + " TEXT, " + ADMINS + " TEXT, " +
            AVATAR + " BLOB, " + ACTIVE + " INTEGER DEFAULT 1)";

    private final Context          context;
    private final SQLiteOpenHelper databaseHelper;

    GroupDatabase(Context context, SQLiteOpenHelper databaseHelper) {
        this.context        = context;
        this.databaseHelper = databaseHelper;
    }

    public Optional<GroupRecord> getGroup(String groupId) {
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE_NAME, null, GROUP_ID + " = ?",
                new String[] {groupId}, null, null, null)) {
            // An empty Optional when no row matches; null or empty member and admin columns come
            // back as empty lists.
            if (!cursor.moveToFirst()) {
                return Optional.absent();
            }
            return Optional.of(new GroupRecord(groupId,
                    cursor.getString(cursor.getColumnIndexOrThrow(TITLE)),
                    toAddresses(cursor.getString(cursor.getColumnIndexOrThrow(MEMBERS))),
                    toAddresses(cursor.getString(cursor.getColumnIndexOrThrow(ADMINS))),
                    cursor.getBlob(cursor.getColumnIndexOrThrow(AVATAR)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(ACTIVE)) == 1));
        }
    }

    public List<Recipient> getGroupMembers(String groupId, boolean includeSelf) {
        Optional<GroupRecord> record = getGroup(groupId);
        // An unknown group gives an empty list, not an error.
        return record.isPresent() ? toRecipients(record.get().getMembers(), includeSelf) : new LinkedList<>();
    }

    public List<Recipient> getGroupAdmins(String groupId, boolean includeSelf) {
        Optional<GroupRecord> record = getGroup(groupId);
        return record.isPresent() ? toRecipients(record.get().getAdmins(), includeSelf) : new LinkedList<>();
    }

    /** The id of a group of exactly these members, made with a new random id when none exists. */
    public String getOrCreateGroupForMembers(List<Address> members, List<Address> admins, boolean mms) {
        List<Address> sorted = new LinkedList<>(members);
        // Sorted the same way update stores members, so the same set given in any order produces
        // the same string: [+2, +1] becomes "+1,+2".
        Collections.sort(sorted, (a, b) -> a.serialize().compareTo(b.serialize()));
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {GROUP_ID},
                MEMBERS + " = ?", new String[] {TextUtils.join(",", sorted)}, null, null, null)) {
            while (cursor.moveToNext()) {
                // Several rows can have the same members; the first whose id has the requested MMS
                // kind wins, so an MMS group and a non-MMS group of the same people stay apart.
                if (GroupUtil.isMmsGroup(cursor.getString(0)) == mms) {
                    return cursor.getString(0);
                }
            }
        }
        // Sixteen random bytes make the new id; GroupUtil encodes them with the MMS flag that the
        // lookup above checks.
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        String groupId = GroupUtil.getEncodedId(id, mms);
        create(groupId, null, sorted, admins, null);
        return groupId;
    }

    public void create(String groupId, String title, List<Address> members, List<Address> admins, byte[] avatar) {
        ContentValues values = new ContentValues();
        values.put(GROUP_ID, groupId);
        // If the id already exists, the UNIQUE constraint makes insert return -1 instead of
        // throwing, and update below then overwrites that row.
        databaseHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        update(groupId, title, members, admins, avatar);
    }

    public void update(String groupId, String title, List<Address> members, List<Address> admins, byte[] avatar) {
        List<Address> sorted = new LinkedList<>(members);
        Collections.sort(sorted, (a, b) -> a.serialize().compareTo(b.serialize()));
        ContentValues values = new ContentValues();
        values.put(TITLE, title);
        values.put(MEMBERS, TextUtils.join(",", sorted));
        // Admins keep the caller's order; only members are sorted.
        values.put(ADMINS, TextUtils.join(",", admins));
        values.put(AVATAR, avatar);
        update(groupId, values);
    }

    /**
     * Changes only the active flag; members and admins are left as they are.
     */
    public void setActive(String groupId, boolean active) {
        ContentValues values = new ContentValues();
        values.put(ACTIVE, active ? 1 : 0);
        update(groupId, values);
    }

    /** Takes the address out of the group's members and admins. */
    public void remove(String groupId, Address source) {
        Optional<GroupRecord> record = getGroup(groupId);
        if (record.isPresent()) {
            // Copies are changed so that the record's own lists stay as they were read.
            List<Address> members = new LinkedList<>(record.get().getMembers());
            List<Address> admins  = new LinkedList<>(record.get().getAdmins());
            // Removes only the first equal address; the stored member order stays sorted because
            // nothing is added.
            members.remove(source);
            admins.remove(source);
            ContentValues values = new ContentValues();
            values.put(MEMBERS, TextUtils.join(",", members));
            values.put(ADMINS, TextUtils.join(",", admins));
            // Title, avatar and active are not touched.
            update(groupId, values);
        }
    }

    private void update(String groupId, ContentValues values) {
        databaseHelper.getWritableDatabase().update(TABLE_NAME, values, GROUP_ID + " = ?", new String[] {groupId});
    }

    private List<Recipient> toRecipients(List<Address> addresses, boolean includeSelf) {
        // A null local number matches no address, so in that case everyone is included.
        String localNumber = TextSecurePreferences.getLocalNumber(context);
        List<Recipient> recipients = new LinkedList<>();
        for (Address address : addresses) {
            if (includeSelf || !address.serialize().equals(localNumber)) {
                recipients.add(Recipient.from(context, address, false));
            }
        }
        return recipients;
    }

    private static List<Address> toAddresses(String serialized) {
        List<Address> addresses = new LinkedList<>();
        if (!TextUtils.isEmpty(serialized)) {
            // split drops trailing empty strings, so a trailing comma adds no empty address.
            for (String address : serialized.split(",")) {
                addresses.add(Address.fromSerialized(address));
            }
        }
        return addresses;
    }

    /**
     * Holds the lists and avatar it is given, without copies, as one read of a row.
     */
    public static class GroupRecord {
        private final String        id;
        private final String        title;
        private final List<Address> members;
        private final List<Address> admins;
        private final byte[]        avatar;
        private final boolean       active;

        GroupRecord(String id, String title, List<Address> members, List<Address> admins, byte[] avatar, boolean active) {
            this.id      = id;
            this.title   = title;
            this.members = members;
            this.admins  = admins;
            this.avatar  = avatar;
            this.active  = active;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public List<Address> getMembers() {
            return members;
        }

        public List<Address> getAdmins() {
            return admins;
        }

        public byte[] getAvatar() {
            return avatar;
        }

        public boolean isActive() {
            return active;
        }
    }
}
