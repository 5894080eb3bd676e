/*
 * Carries one group as the edit screen needs it: its id, member and admin sets, avatar in decoded
 * and byte form, and name. The constructor stores each reference as given, and the getters return
 * those same references, so a change made to a set or to the byte array through a getter is seen
 * by every holder of this object.
 */
package com.renviro.pepito.ui.groups.data;

import android.graphics.Bitmap;

import com.renviro.pepito.recipients.Recipient;

import java.util.Set;

/**
 * A stored group as the edit screen shows it.
 */
public class GroupData {

    private final String         groupId;
    private final Set<Recipient> members;
    private final Set<Recipient> admins;
    /**
     * Nothing here ties avatarBmp to avatarBytes; whoever builds the object supplies both.
     */
    private final Bitmap         avatarBmp;
    private final byte[]         avatarBytes;
    private final String         name;

    public GroupData(String groupId, Set<Recipient> members, Set<Recipient> admins, Bitmap avatarBmp,
                     byte[] avatarBytes, String name) {
        this.groupId     = groupId;
        this.members     = members;
        this.admins      = admins;
        this.avatarBmp   = avatarBmp;
        this.avatarBytes = avatarBytes;
        this.name        = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public Set<Recipient> getMembers() {
        return members;
    }

    public Set<Recipient> getAdmins() {
        return admins;
    }

    public Bitmap getAvatarBmp() {
        return avatarBmp;
    }

    public byte[] getAvatarBytes() {
        return avatarBytes;
    }

    public String getName() {
        return name;
    }
}
