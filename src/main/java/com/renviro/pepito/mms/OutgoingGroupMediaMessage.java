package com.renviro.pepito.mms;

import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.util.Base64;

import java.util.LinkedList;
import java.util.List;

import org.whispersystems.signalservice.internal.push.SignalServiceProtos.GroupContext;

/**
 * A group control message (update, quit); its body is the Base64 of the group context. avatar is
 * kept for the callers' sake: they pass null, the avatar travels in the group database.
 */
public class OutgoingGroupMediaMessage extends OutgoingSecureMediaMessage {

    private final GroupContext group;

    public OutgoingGroupMediaMessage(Recipient recipient, GroupContext group, Object avatar, long sentTimeMillis,
                                     long expiresIn, Object quote, List<Object> contacts) {
        super(recipient, Base64.encodeBytes(group.toByteArray()), new LinkedList<>(), sentTimeMillis, 2,
                expiresIn, quote, contacts);
        this.group = group;
    }

    public GroupContext getGroupContext() {
        return group;
    }
}
