/*
 * Builds a snapshot of one recipient from the group, thread and recipient tables in from, then
 * serves those values without reading the database again. Only the mute deadline can change
 * afterwards, through setMuted. A group's title takes precedence over the stored system display
 * name. A recipient with no settings row gets no mute, contact state 0, no expiry and an UNKNOWN
 * registration.
 */
package com.renviro.pepito.recipients;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.GroupDatabase;
import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.database.RecipientDatabase.RegisteredState;

import org.whispersystems.libsignal.util.guava.Optional;

/**
 * A contact or group with its stored settings, as read when it was made. Two recipients are equal
 * when their addresses are.
 */
public class Recipient {

    private final Address         address;
    private final String          name;
    /**
     * Epoch milliseconds. This is the only non-final field, so isMuted reflects the last setMuted
     * call.
     */
    private long                  mutedUntil;
    private final int             contactState;
    private final boolean         favorite;
    private final int             expireMessages;
    private final RegisteredState registered;

    private Recipient(Address address, String name, long mutedUntil, int contactState, boolean favorite,
                      int expireMessages, RegisteredState registered) {
        this.address        = address;
        this.name           = name;
        this.mutedUntil     = mutedUntil;
        this.contactState   = contactState;
        this.favorite       = favorite;
        this.expireMessages = expireMessages;
        this.registered     = registered;
    }

    /** Reads the recipient's settings at once; asynchronous is accepted for the callers' sake. */
    public static @NonNull Recipient from(@NonNull Context context, @NonNull Address address, boolean asynchronous) {
        String name = null;
        if (address.isGroup()) {
            // A missing group record leaves the name null, so the settings row's display name is
            // used instead.
            Optional<GroupDatabase.GroupRecord> group = DatabaseFactory.getGroupDatabase(context).getGroup(address.toGroupString());
            name = group.isPresent() ? group.get().getTitle() : null;
        }
        // Read before the settings query, so it is set even when no settings row exists.
        boolean favorite = DatabaseFactory.getThreadDatabase(context).isPreferential(address);
        try (Cursor cursor = DatabaseFactory.getRecipientDatabase(context).getSettings(address)) {
            if (!cursor.moveToFirst()) {
                return new Recipient(address, name, 0, 0, favorite, 0, RegisteredState.UNKNOWN);
            }
            // Uses the first settings row only, and the BLOCK column supplies contactState.
            return new Recipient(address,
                    name != null ? name : cursor.getString(cursor.getColumnIndexOrThrow(RecipientDatabase.SYSTEM_DISPLAY_NAME)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(RecipientDatabase.MUTE_UNTIL)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(RecipientDatabase.BLOCK)),
                    favorite,
                    cursor.getInt(cursor.getColumnIndexOrThrow(RecipientDatabase.EXPIRE_MESSAGES)),
                    RegisteredState.fromId(cursor.getInt(cursor.getColumnIndexOrThrow(RecipientDatabase.REGISTERED))));
        }
    }

    public Address getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean isMuted() {
        // Counts as muted up to and including the deadline; a mutedUntil of 0 is already in the
        // past, so it reads as unmuted.
        return System.currentTimeMillis() <= mutedUntil;
    }

    public void setMuted(long mutedUntil) {
        this.mutedUntil = mutedUntil;
    }

    /** The contact state id, see RecipientDatabase.ContactState. */
    public int isBlocked() {
        // The raw BLOCK column value, or 0 when there is no settings row.
        return contactState;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isGroupRecipient() {
        return address.isGroup();
    }

    public Recipient resolve() {
        // Everything is loaded in from, so resolving returns this same object.
        return this;
    }

    public RegisteredState getRegistered() {
        return registered;
    }

    /** Seconds after which messages to this recipient disappear, 0 for never. */
    public int getExpireMessages() {
        return expireMessages;
    }

    public String toShortString() {
        // Falls back to the serialized address when the name is null or empty.
        return TextUtils.isEmpty(name) ? address.serialize() : name;
    }

    @Override
    public boolean equals(Object other) {
        // Only the address counts, so two snapshots of the same address taken at different times
        // are equal even when their settings differ.
        return other instanceof Recipient && address.equals(((Recipient) other).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
