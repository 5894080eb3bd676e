/*
 * Checks database rules on the test application's databases. These cover how clearing and deleting
 * affect a thread, how groups are found again by their member set, and which members and admins
 * are counted with and without the local number. Hidden contacts must leave the conversation list
 * while the stored contact and registered states read back unchanged. threadSnippet reads the
 * first row of the conversation list, which is only the asked-for thread while one thread exists.
 */
package com.renviro.pepito.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.PepitoTest;
import com.renviro.pepito.mms.OutgoingSecureMediaMessage;
import com.renviro.pepito.recipients.Recipient;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;

public class DatabaseRulesTest extends PepitoTest {

    private final Address ana  = Address.fromSerialized("+34600000002");
    private final Address luis = Address.fromSerialized("+34600000003");

    @Test
    public void clearKeepsTheThreadAndDeleteRemovesIt() throws Exception {
        Recipient recipient = Recipient.from(context, ana, false);
        ThreadDatabase threads = DatabaseFactory.getThreadDatabase(context);
        // Creates the thread when it is missing. The later call for the same recipient must return
        // this same id.
        long threadId = threads.getThreadIdFor(recipient, 2);
        // Work left running for an earlier application opens no second helper on this one's file.
        DatabaseFactory.getMmsDatabase(new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                // A second ApplicationContext instance, distinct from the test's application.
                return new ApplicationContext();
            }
        });
        // The factory must still return the thread database it handed out before, not one built
        // for the other context.
        assertSame(threads, DatabaseFactory.getThreadDatabase(context));
        // Two messages go into the thread, and the snippet must follow the later one, "adiós".
        for (String body : new String[] {"hola", "adiós"}) {
            DatabaseFactory.getMmsDatabase(context).insertMessageOutbox(new OutgoingSecureMediaMessage(recipient, body,
                    new LinkedList<>(), System.currentTimeMillis(), 2, 0, null, Collections.emptyList()), threadId, false, null);
        }
        assertEquals(threadId, threads.getThreadIdFor(recipient, 2));
        assertEquals("adiós", threadSnippet(threadId));

        // clearHistory removes the messages and the snippet but keeps the row, so threadSnippet
        // still finds the thread and returns null.
        threads.clearHistory(threadId);
        assertEquals(0, DatabaseFactory.getMmsDatabase(context).getConversation(threadId, 0).getCount());
        assertNull(threadSnippet(threadId));

        // After the delete, a lookup that doesn't create anything answers -1.
        threads.deleteConversation(threadId);
        assertEquals(-1, threads.getThreadIdIfExistsFor(recipient));
    }

    @Test
    public void groupMembersAdminsAndSelf() {
        GroupDatabase groups = DatabaseFactory.getGroupDatabase(context);
        Address self = Address.fromSerialized(LOCAL_NUMBER);
        // The local number is both a member and the only admin here.
        String groupId = groups.getOrCreateGroupForMembers(Arrays.asList(luis, self, ana), Collections.singletonList(self), false);

        // Member order and the admin list don't affect the lookup: the same three members give
        // back the same id. Passing true as the last argument gives a different group.
        assertEquals(groupId, groups.getOrCreateGroupForMembers(Arrays.asList(ana, self, luis), new LinkedList<>(), false));
        assertNotEquals(groupId, groups.getOrCreateGroupForMembers(Arrays.asList(ana, self, luis), new LinkedList<>(), true));
        // With false the local number is left out, and Ana comes before Luis. With true all three
        // members are counted.
        assertEquals(Arrays.asList(Recipient.from(context, ana, false), Recipient.from(context, luis, false)),
                groups.getGroupMembers(groupId, false));
        assertEquals(3, groups.getGroupMembers(groupId, true).size());
        // The only admin is the local number, which false leaves out.
        assertEquals(0, groups.getGroupAdmins(groupId, false).size());

        // Removing the local number leaves two members and no admin, even when self is counted.
        groups.remove(groupId, self);
        assertEquals(2, groups.getGroupMembers(groupId, true).size());
        assertEquals(0, groups.getGroupAdmins(groupId, true).size());
    }

    @Test
    public void hiddenContactsLeaveTheListAndStatesAreKept() {
        RecipientDatabase recipients = DatabaseFactory.getRecipientDatabase(context);
        // Both contacts get a thread, so either could appear in the conversation list.
        DatabaseFactory.getThreadDatabase(context).getThreadIdFor(Recipient.from(context, ana, false), 2);
        DatabaseFactory.getThreadDatabase(context).getThreadIdFor(Recipient.from(context, luis, false), 2);

        // setBlocked takes a contact-state id. HIDDEN takes Ana's thread out of the list, leaving
        // only Luis's.
        recipients.setBlocked(Recipient.from(context, ana, false), RecipientDatabase.ContactState.HIDDEN.getId());
        recipients.setRegistered(luis, RecipientDatabase.RegisteredState.REGISTERED);

        try (Cursor list = DatabaseFactory.getThreadDatabase(context).getConversationList(false)) {
            assertEquals(1, list.getCount());
            list.moveToFirst();
            assertEquals(luis.serialize(), list.getString(list.getColumnIndexOrThrow(ThreadDatabase.ADDRESS)));
        }
        // isBlocked returns the stored state id, which fromId maps back to HIDDEN. Ana's
        // registered state was never set, so it reads UNKNOWN.
        assertEquals(RecipientDatabase.ContactState.HIDDEN, RecipientDatabase.ContactState.fromId(Recipient.from(context, ana, false).isBlocked()));
        assertEquals(RecipientDatabase.RegisteredState.REGISTERED, Recipient.from(context, luis, false).getRegistered());
        assertEquals(RecipientDatabase.RegisteredState.UNKNOWN, Recipient.from(context, ana, false).getRegistered());
    }

    /**
     * Asserts that the first row is the given thread before returning its SNIPPET column.
     */
    private String threadSnippet(long threadId) {
        try (Cursor list = DatabaseFactory.getThreadDatabase(context).getConversationList(false)) {
            list.moveToFirst();
            assertEquals(threadId, list.getLong(list.getColumnIndexOrThrow(ThreadDatabase.ID)));
            return list.getString(list.getColumnIndexOrThrow(ThreadDatabase.SNIPPET));
        }
    }
}
