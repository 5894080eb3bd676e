/*
 * Creates and changes push groups: each action writes the group to GroupDatabase, then
 * sendGroupUpdate reads the stored record back and sends it as a group UPDATE message to the
 * group's own recipient. The message therefore carries the members, admins and title as stored,
 * not the arguments. Create and update add the local number to the member list, and each action
 * returns the group recipient with the thread id MessageSender returned.
 */
package com.renviro.pepito.groups;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.protobuf.ByteString;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.GroupDatabase;
import com.renviro.pepito.mms.OutgoingGroupMediaMessage;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.sms.MessageSender;
import com.renviro.pepito.ui.groups.data.GroupActionResult;
import com.renviro.pepito.util.BitmapUtil;
import com.renviro.pepito.util.GroupUtil;
import com.renviro.pepito.util.TextSecurePreferences;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.whispersystems.signalservice.api.util.InvalidNumberException;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.GroupContext;

/**
 * Creates and changes push groups: stores them in GroupDatabase, the local number always a member,
 * and sends the group UPDATE to the members.
 */
public class GroupManager {

    public static GroupActionResult createGroup(Context context, Set<Recipient> members, Set<Recipient> admins,
                                                Bitmap avatar, String name, boolean mms) {
        // 16 random bytes from SecureRandom form the new group's id; the mms flag is passed on to
        // GroupUtil for the encoding.
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        String groupId = GroupUtil.getEncodedId(id, mms);
        DatabaseFactory.getGroupDatabase(context).create(groupId, name, withSelf(context, members),
                addresses(admins), BitmapUtil.toByteArray(avatar));
        return sendGroupUpdate(context, groupId);
    }

    /** Throws InvalidNumberException for a member whose number is not a phone number. */
    public static GroupActionResult updateGroup(Context context, String groupId, Set<Recipient> members,
                                                Set<Recipient> admins, Bitmap avatar, String name)
            throws InvalidNumberException {
        for (Recipient member : members) {
            // Allows an optional plus and 3 to 15 digits: "+34600111222" passes, while "alice" or
            // "12" throws. All members are checked before the database write, so one bad number
            // leaves the group unchanged.
            if (!member.getAddress().serialize().matches("\\+?[0-9]{3,15}")) {
                throw new InvalidNumberException("Invalid number: " + member.getAddress());
            }
        }
        DatabaseFactory.getGroupDatabase(context).update(groupId, name, withSelf(context, members),
                addresses(admins), BitmapUtil.toByteArray(avatar));
        return sendGroupUpdate(context, groupId);
    }

    /** Takes the members out of the group, then sends the group as it now stands. */
    public static GroupActionResult deleteMemberGroup(Context context, String groupId, Set<Recipient> membersToRemove,
                                                      Set<Recipient> admins, Bitmap avatar, String name) {
        for (Recipient member : membersToRemove) {
            // Each member is removed by its own database call; the update is sent once, after all
            // removals.
            DatabaseFactory.getGroupDatabase(context).remove(groupId, member.getAddress());
        }
        return sendGroupUpdate(context, groupId);
    }

    private static GroupActionResult sendGroupUpdate(Context context, String groupId) {
        // Reads the group as stored, so the UPDATE reflects the write the caller has just made.
        GroupDatabase.GroupRecord record = DatabaseFactory.getGroupDatabase(context).getGroup(groupId).get();
        GroupContext.Builder group = GroupContext.newBuilder().setType(GroupContext.Type.UPDATE);
        try {
            // The id is decoded back to the raw bytes it was encoded from; an IOException from
            // decoding surfaces as an AssertionError.
            group.setId(ByteString.copyFrom(GroupUtil.getDecodedId(groupId)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        if (record.getTitle() != null) {
            group.setName(record.getTitle());
        }
        for (Address member : record.getMembers()) {
            group.addMembers(member.serialize());
        }
        for (Address admin : record.getAdmins()) {
            group.addAdmins(admin.serialize());
        }
        // The message goes to the group's address as a recipient, with expiry 0, and the thread id
        // MessageSender returns is reported in the result.
        Recipient groupRecipient = Recipient.from(context, Address.fromSerialized(groupId), false);
        long threadId = MessageSender.send(context, new OutgoingGroupMediaMessage(groupRecipient, group.build(), null,
                System.currentTimeMillis(), 0, null, Collections.emptyList()), -1, false, null);
        return new GroupActionResult(groupRecipient, threadId);
    }

    private static List<Address> withSelf(Context context, Set<Recipient> members) {
        List<Address> addresses = addresses(members);
        Address self = Address.fromSerialized(TextSecurePreferences.getLocalNumber(context));
        // Adds the local number unless an equal address is already listed, so it appears once.
        if (!addresses.contains(self)) {
            addresses.add(self);
        }
        return addresses;
    }

    /**
     * Keeps the set's iteration order in a LinkedList, to which withSelf can append.
     */
    private static List<Address> addresses(Set<Recipient> recipients) {
        List<Address> addresses = new LinkedList<>();
        for (Recipient recipient : recipients) {
            addresses.add(recipient.getAddress());
        }
        return addresses;
    }
}
