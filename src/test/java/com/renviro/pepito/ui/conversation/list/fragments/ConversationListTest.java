/*
 * Tests of the conversation list and its per-row context menu, checked against the database.
 * thread() creates a thread holding one outgoing message, and launch(rows) starts the list
 * activity and waits until that many rows are attached. choose() opens a row's context menu and
 * picks an item by id, and confirm() presses the positive button of the newest dialog. The
 * activity and fragment fields are shared state set by launch. The hidden-contacts test points
 * fragment at that screen's list so that row() and choose() work there too. Effects are checked
 * through threadOf, Recipient and GroupDatabase.
 */
package com.renviro.pepito.ui.conversation.list.fragments;

import static com.renviro.pepito.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.HiddenContactsActivity;
import com.renviro.pepito.PepitoTest;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.GroupDatabase;
import com.renviro.pepito.database.RecipientDatabase.ContactState;
import com.renviro.pepito.groups.GroupManager;
import com.renviro.pepito.mms.OutgoingSecureMediaMessage;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.stubs.MessageServer;
import com.renviro.pepito.ui.conversation.list.ConversationListActivity;
import com.renviro.pepito.ui.conversation.list.adapter.item.ConversationListItem;
import com.renviro.pepito.ui.recipient.RecipientPreferenceActivity;
import com.renviro.pepito.util.Base64;
import com.renviro.pepito.util.GroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.GroupContext;

/** The launcher's conversation list: rows, their context menu, the options menu. */
public class ConversationListTest extends PepitoTest {

    private final Address ana  = Address.fromSerialized("+34600000002");
    private final Address luis = Address.fromSerialized("+34600000003");

    /**
     * These are set by launch and read by row, item and choose, so launch must run before those
     * helpers.
     */
    private ConversationListActivity activity;
    private ListConversationFragment fragment;

    @Test
    public void deleteAndClear() throws Exception {
        thread(ana);
        long luisThread = thread(luis);
        launch(2);

        // Deleting a chat removes its thread, so threadOf reports -1 for it afterwards.
        choose(ana, ConversationListFragment_menu_delete_chat);
        confirm();
        waitFor(() -> row(ana) == null);
        assertEquals(-1, threadOf(ana));

        // Clearing keeps the thread but removes its messages. Success is signalled by a Spanish
        // toast, and the thread's cursor must then be empty.
        choose(luis, ConversationListFragment_menu_clean_chat);
        confirm();
        waitFor(() -> "Historial del chat vaciado".equals(ShadowToast.getTextOfLatestToast()));
        try (Cursor messages = DatabaseFactory.getMmsDatabase(context).getConversation(luisThread, 0)) {
            assertEquals(0, messages.getCount());
        }
    }

    @Test
    public void preferentialFavouriteAndMute() throws Exception {
        thread(ana);
        launch(1);

        // getPreferential reads 1 after the preferential item and then 0 after the favourite item.
        choose(ana, ConversationListFragment_menu_preferential);
        waitFor(() -> item(ana).getPreferential() == 1);
        choose(ana, ConversationListFragment_menu_add_favorite);
        waitFor(() -> item(ana).getPreferential() == 0);

        choose(ana, ConversationListFragment_menu_mute_notifications);
        // The first entry of the duration list mutes the contact. Choosing the same item again
        // unmutes it with no list to answer.
        dialogList().performItemClick(null, 0, 0);
        waitFor(() -> Recipient.from(context, ana, false).isMuted());
        choose(ana, ConversationListFragment_menu_mute_notifications);
        waitFor(() -> !Recipient.from(context, ana, false).isMuted());
    }

    @Test
    public void hideAndShowAgainFromTheHiddenContacts() throws Exception {
        thread(ana);
        thread(luis);
        launch(2);
        // The contact is made a favourite first so the test can show later that hiding clears it.
        choose(ana, ConversationListFragment_menu_add_favorite);
        waitFor(() -> item(ana).getPreferential() == 1);

        choose(ana, ConversationListFragment_menu_hide);
        confirm();
        waitFor(() -> row(ana) == null && row(luis) != null);
        // isBlocked returns the contact-state id, which must be the HIDDEN one.
        assertEquals(ContactState.HIDDEN.getId(), Recipient.from(context, ana, false).isBlocked());

        // The hidden contacts screen lists her alone, and its own menu shows her again.
        HiddenContactsActivity hidden = Robolectric.buildActivity(HiddenContactsActivity.class,
                new Intent().putExtra("display_mode", 1)).setup().get();
        // fragment now refers to the hidden-contacts list, so row() and choose() search that
        // screen.
        fragment = (ListConversationFragment) hidden.getSupportFragmentManager().findFragmentById(R.id.ConversationListActivity_fragment);
        waitFor(() -> fragment.getListView().getChildCount() == 1 && row(ana) != null);
        // On this screen the same hide item shows the contact again and removes her from the
        // hidden list.
        choose(ana, ConversationListFragment_menu_hide);
        confirm();
        waitFor(() -> fragment.getListView().getChildCount() == 0);
        // Back in the list, no longer a favourite.
        launch(2);
        assertEquals(0, item(ana).getPreferential());
    }

    @Test
    public void groupMembersEditAndLeave() throws Exception {
        GroupDatabase groups  = DatabaseFactory.getGroupDatabase(context);
        // The group id is encoded from three fixed bytes. Members are self and ana, and self is
        // the only admin.
        String        groupId = GroupUtil.getEncodedId(new byte[] {1, 2, 3}, false);
        Address       self    = Address.fromSerialized(LOCAL_NUMBER);
        Address       group   = Address.fromSerialized(groupId);
        groups.create(groupId, "Amigos", Arrays.asList(self, ana), Collections.singletonList(self), null);
        thread(group);
        MessageServer server = ApplicationContext.getInstance(context).getMessageServer();
        // Ana must be registered on the stub server so that the leave notice sent to her shows up
        // in getDelivered.
        server.register(ana.serialize());
        allowWork();
        launch(1);

        choose(group, ConversationListFragment_menu_group_members);
        // The members dialog lists ana's serialized number at position 1.
        assertEquals(ana.serialize(), dialogList().getItemAtPosition(1));

        choose(group, ConversationListFragment_menu_edit_group);
        // Editing starts an activity for result that carries the group's address as
        // "group_recipient".
        assertEquals(group, shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("group_recipient"));

        choose(group, ConversationListFragment_menu_leave_group);
        confirm();
        waitFor(() -> row(group) == null);
        // Leaving makes the group inactive, removes self so only ana is left, and deletes the
        // thread. Ana is sent one message whose body is a Base64 GroupContext of type QUIT.
        assertFalse(groups.getGroup(groupId).get().isActive());
        assertEquals(Collections.singletonList(ana), groups.getGroup(groupId).get().getMembers());
        assertEquals(-1, threadOf(group));
        waitFor(() -> server.getDelivered(ana.serialize()).size() == 1);
        assertEquals(GroupContext.Type.QUIT, GroupContext.parseFrom(Base64.decode(server.getDelivered(ana.serialize()).get(0).body)).getType());
    }

    @Test
    public void createdGroupRowReadsAsUpdated() throws Exception {
        // A new group with only ana as member shows "Grupo actualizado" as its row's second line.
        GroupManager.createGroup(context, Collections.singleton(Recipient.from(context, ana, false)),
                Collections.emptySet(), null, "Cena viernes", false);
        launch(1);
        assertEquals("Grupo actualizado", ((TextView) fragment.getListView().getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void openRowAndDeleteFromRecipientPreferences() throws Exception {
        long anaThread = thread(ana);
        launch(1);

        // Clicking the row opens the conversation with its thread id and distribution type 2.
        fragment.getListView().performItemClick(row(ana), 0, anaThread);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(anaThread, open.getLongExtra("thread_id", 0));
        assertEquals(2, open.getIntExtra("distribution_type", 0));

        // This item opens the recipient preferences. Deleting there finishes that screen with
        // RESULT_OK and removes the thread.
        choose(ana, ConversationListFragment_menu_notificar);
        Activity preferences = Robolectric.buildActivity(RecipientPreferenceActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        preferences.findViewById(R.id.RecipientPreferenceActivity_delete).performClick();
        waitFor(preferences::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());
        assertEquals(-1, threadOf(ana));
    }

    @Test
    public void newMessageFromTheOptionsMenu() throws Exception {
        launch(0);
        shadowOf(activity).clickMenuItem(R.id.ConversationListActivity_menu_new_message);
        // The contact picker returns luis under "addresses". The conversation then opened carries
        // his thread id, which threadOf finds once the list has created the thread.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("addresses", new ArrayList<>(Collections.singletonList(luis))));
        assertEquals(threadOf(luis), shadowOf(activity).getNextStartedActivity().getLongExtra("thread_id", -1));
    }

    /**
     * The thread gets one outgoing "hola" message dated now, so it has something to list as a row.
     */
    private long thread(Address address) throws Exception {
        Recipient recipient = Recipient.from(context, address, false);
        long threadId = DatabaseFactory.getThreadDatabase(context).getThreadIdFor(recipient, 2);
        DatabaseFactory.getMmsDatabase(context).insertMessageOutbox(new OutgoingSecureMediaMessage(recipient, "hola",
                new LinkedList<>(), System.currentTimeMillis(), 2, 0, null, Collections.emptyList()), threadId, false, null);
        return threadId;
    }

    private void launch(int rows) throws Exception {
        activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        fragment = (ListConversationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ConversationListActivity_fragment);
        // getChildCount counts attached rows, so this waits for the list's asynchronous load to
        // finish.
        waitFor(() -> fragment.getListView().getChildCount() == rows);
    }

    private ConversationListItem item(Address address) {
        return (ConversationListItem) row(address).getTag();
    }

    /**
     * Scans the attached rows and matches by the recipient address in each row's tag. It returns
     * null when the contact is not listed, and tests use that to wait for a removal.
     */
    private View row(Address address) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ConversationListItem) list.getChildAt(i).getTag()).getRecipient().getAddress().equals(address)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Long-presses the row and picks the item from the context menu that opens. */
    private void choose(Address address, int itemId) {
        fragment.getListView().showContextMenuForChild(row(address));
        // The context menu shows up as a framework AlertDialog whose list items are MenuItems.
        // confirm and dialogList cast to the support AlertDialog instead.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when the row's menu has no item with that id.
        fail("no menu item " + itemId);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private ListView dialogList() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Returns -1 when the contact has no thread, and the deletion tests rely on that.
     */
    private long threadOf(Address address) {
        return DatabaseFactory.getThreadDatabase(context).getThreadIdIfExistsFor(Recipient.from(context, address, false));
    }
}
