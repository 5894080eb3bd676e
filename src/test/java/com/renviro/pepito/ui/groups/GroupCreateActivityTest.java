/*
 * Tests of the group create-and-edit screen. open(null) starts it for a new group; open with an
 * address passes "group_recipient" to edit a stored group. pick answers the contact picker with a
 * list of addresses, and save clicks Save, checks the conversation that opens, and returns the
 * group's address. registered marks numbers as registered. Whether every picked member is
 * registered decides between a push group and an MMS group, and which new members an existing
 * group accepts.
 */
package com.renviro.pepito.ui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.renviro.pepito.PepitoTest;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.GroupDatabase;
import com.renviro.pepito.database.RecipientDatabase.RegisteredState;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.contacts.ContactSelectionActivity;
import com.renviro.pepito.ui.conversation.conversation.ConversationActivity;
import com.renviro.pepito.util.BitmapUtil;
import com.renviro.pepito.util.GroupUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GroupCreateActivityTest extends PepitoTest {

    private final Address self = Address.fromSerialized(LOCAL_NUMBER);
    private final Address ana  = Address.fromSerialized("+34600000002");
    private final Address bea  = Address.fromSerialized("+34600000003");

    @Test
    public void createsPushGroupWithAvatarMembersAndAdminAndOpensItsConversation() throws Exception {
        registered(ana);
        GroupCreateActivity activity = open(null);
        ((EditText) activity.findViewById(R.id.group_create_name)).setText("Amigos");
        Uri image = Uri.parse("content://test/avatar.png");
        // The content resolver serves a 4×4 bitmap at this URI, so the avatar picked below has
        // real image data to load.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(
                BitmapUtil.toByteArray(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))));
        activity.findViewById(R.id.group_create_avatar).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        pick(activity, ana);

        // Ana is registered, so this is not an MMS group. Its members are self then ana, and self
        // is the only admin.
        Address group = save(activity);
        assertFalse(group.isMmsGroup());
        GroupDatabase.GroupRecord record = groups().getGroup(group.toGroupString()).get();
        assertEquals("Amigos", record.getTitle());
        assertEquals(Arrays.asList(self, ana), record.getMembers());
        assertEquals(Collections.singletonList(self), record.getAdmins());
        assertNotNull(record.getAvatar());
    }

    @Test
    public void unregisteredMemberMakesMmsGroup() throws Exception {
        // Bea is not registered, so an MMS group is made, and its member list does not include
        // self.
        registered(ana);
        GroupCreateActivity activity = open(null);
        pick(activity, ana, bea);
        Address group = save(activity);
        assertTrue(group.isMmsGroup());
        assertEquals(Arrays.asList(ana, bea), groups().getGroup(group.toGroupString()).get().getMembers());
    }

    @Test
    public void editLoadsGroupRefusesSelfAndNonPushAndDropsRemovedMember() throws Exception {
        registered(ana);
        registered(self);
        // storedGroup adds self after ana and bea, but the screen lists only the other two, so the
        // count is 2.
        String groupId = storedGroup(ana, bea);
        GroupCreateActivity activity = open(Address.fromSerialized(groupId));
        ListView list = activity.findViewById(R.id.group_create_members);
        waitFor(() -> list.getCount() == 2);
        assertEquals("Amigos", ((EditText) activity.findViewById(R.id.group_create_name)).getText().toString());

        Address carlos = Address.fromSerialized("+34600000004");
        // Both picks are refused with a toast each: self is already in the group, and carlos is
        // not registered. The count stays at 2.
        pick(activity, self, carlos);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.GroupCreateActivity_youre_already_in_the_group)));
        assertTrue(ShadowToast.showedToast(activity.getString(
                R.string.GroupCreateActivity_cannot_add_non_push_to_existing_group, carlos.serialize())));
        assertEquals(2, list.getCount());

        // The row order is not fixed, so the click goes to whichever row holds bea. Clicking a
        // member removes her.
        shadowOf(list).performItemClick(bea.serialize().equals(list.getItemAtPosition(0)) ? 0 : 1);
        // Saving keeps the same group id and stores the members as self then ana.
        assertEquals(groupId, save(activity).toGroupString());
        assertEquals(Arrays.asList(self, ana), groups().getGroup(groupId).get().getMembers());
    }

    @Test
    public void invalidMemberNumberGivesFailureAndStays() throws Exception {
        // A member address that is not a phone number makes saving fail. The screen stays open and
        // the Save button is enabled again.
        GroupCreateActivity activity = open(Address.fromSerialized(storedGroup(Address.fromSerialized("ana"))));
        ListView list = activity.findViewById(R.id.group_create_members);
        waitFor(() -> list.getCount() == 1);
        activity.findViewById(R.id.group_create_save).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.GroupCreateActivity_save_failed)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.group_create_save).isEnabled());
    }

    private GroupCreateActivity open(Address group) {
        Intent intent = new Intent(context, GroupCreateActivity.class);
        if (group != null) {
            intent.putExtra("group_recipient", group);
        }
        return Robolectric.buildActivity(GroupCreateActivity.class, intent).setup().get();
    }

    /**
     * The add button must start ContactSelectionActivity with multi_select. Its result carries the
     * chosen addresses under "addresses".
     */
    private void pick(GroupCreateActivity activity, Address... addresses) {
        activity.findViewById(R.id.group_create_add_member).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactSelectionActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("multi_select", false));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("addresses", new ArrayList<>(Arrays.asList(addresses))));
    }

    /** Saves, waits for the group's conversation to open, and gives the group's address. */
    private Address save(GroupCreateActivity activity) throws Exception {
        activity.findViewById(R.id.group_create_save).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(2, conversation.getIntExtra("distribution_type", 0));
        Address group = conversation.getParcelableExtra("address");
        // The default of -2 keeps a missing thread_id extra from matching the -1 that
        // getThreadIdIfExistsFor gives when there is no thread.
        assertEquals(DatabaseFactory.getThreadDatabase(context).getThreadIdIfExistsFor(Recipient.from(context, group, false)),
                conversation.getLongExtra("thread_id", -2));
        return group;
    }

    private String storedGroup(Address... members) {
        // Always the same id from the bytes {1, 2, 3}. Self is appended after the given members
        // and is the only admin.
        String groupId = GroupUtil.getEncodedId(new byte[] {1, 2, 3}, false);
        ArrayList<Address> all = new ArrayList<>(Arrays.asList(members));
        all.add(self);
        groups().create(groupId, "Amigos", all, Collections.singletonList(self), null);
        return groupId;
    }

    private void registered(Address address) {
        DatabaseFactory.getRecipientDatabase(context).setRegistered(address, RegisteredState.REGISTERED);
    }

    private GroupDatabase groups() {
        return DatabaseFactory.getGroupDatabase(context);
    }
}
