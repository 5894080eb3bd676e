/*
 * Drives messages through the send path to the app's MessageServer stub. Each test registers the
 * numbers that may receive and calls allowWork, so WorkManager's network constraint is met. queue
 * puts an outgoing media message in the outbox and asks ConversationViewModel to send it. waitFor
 * then polls box until the message reaches SENT or FAILED, and the test reads what the server
 * recorded per number. The tests cover one-to-one, group fan-out, a targeted group resend, a
 * member who can't receive, attachments and friendship messages.
 */
package com.renviro.pepito.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.PepitoTest;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.MmsDatabase;
import com.renviro.pepito.frienship.FriendshipManager;
import com.renviro.pepito.mms.OutgoingGroupMediaMessage;
import com.renviro.pepito.mms.OutgoingSecureMediaMessage;
import com.renviro.pepito.mms.SlideDeck;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.stubs.MessageServer;
import com.renviro.pepito.ui.conversation.conversation.viewmodel.ConversationViewModel;
import com.renviro.pepito.util.Base64;
import com.renviro.pepito.util.GroupUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;
import org.whispersystems.signalservice.api.messages.SignalServiceFriendshipMessage.Status;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.FriendShip;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.GroupContext;

public class SendPathTest extends PepitoTest {

    /**
     * ANA and RAMON are registered where they are used. LUIS is registered only in the group
     * fan-out test, so elsewhere sends to him fail.
     */
    private static final String ANA  = "+34600000002";
    private static final String LUIS = "+34600000003";
    private static final String RAMON = "+34600000004";

    @Test
    public void mediaMessageIsSentToARegisteredNumberAndFailsForOthers() throws Exception {
        MessageServer server = ApplicationContext.getInstance(context).getMessageServer();
        server.register(ANA);
        // Without this, the send work never meets its CONNECTED constraint and waitFor times out.
        allowWork();
        long sent   = queue(Recipient.from(context, Address.fromSerialized(ANA), false), "hola");
        long failed = queue(Recipient.from(context, Address.fromSerialized(LUIS), false), "hola");

        // Both outcomes are awaited together: the registered number reaches SENT and the
        // unregistered one reaches FAILED.
        waitFor(() -> box(sent) == MmsDatabase.SENT && box(failed) == MmsDatabase.FAILED);
        assertEquals("hola", server.getDelivered(ANA).get(0).body);
        // The server records the sender as the local number that the base class registers.
        assertEquals(LOCAL_NUMBER, server.getDelivered(ANA).get(0).source);
    }

    @Test
    public void groupMessageReachesEveryMemberButSelfOrOnlyTheOneGiven() throws Exception {
        MessageServer server = ApplicationContext.getInstance(context).getMessageServer();
        server.register(ANA);
        server.register(LUIS);
        allowWork();
        // The group id is GroupUtil's encoding of these bytes, and the recipient below is looked
        // up by that id.
        String groupId = GroupUtil.getEncodedId(new byte[] {1, 2, 3}, false);
        DatabaseFactory.getGroupDatabase(context).create(groupId, "Amigos", Arrays.asList(Address.fromSerialized(ANA),
                Address.fromSerialized(LUIS), Address.fromSerialized(LOCAL_NUMBER)), new LinkedList<>(), null);
        Recipient group = Recipient.from(context, Address.fromSerialized(groupId), false);
        GroupContext update = GroupContext.newBuilder().setType(GroupContext.Type.UPDATE).build();

        // Thread -1 leaves the choice of thread to send, and the value it returns is used below as
        // the thread id for the second message.
        long toAll = MessageSender.send(context, new OutgoingGroupMediaMessage(group, update, null,
                System.currentTimeMillis(), 0, null, Collections.emptyList()), -1, false, null);
        // Each member other than the local number gets one copy, and the local number gets none.
        waitFor(() -> server.getDelivered(ANA).size() == 1 && server.getDelivered(LUIS).size() == 1);
        assertEquals(0, server.getDelivered(LOCAL_NUMBER).size());

        long messageId = DatabaseFactory.getMmsDatabase(context).insertMessageOutbox(new OutgoingGroupMediaMessage(group,
                update, null, System.currentTimeMillis(), 0, null, Collections.emptyList()), toAll, false, null);
        // Naming LUIS sends to that member only, so Ana stays at one delivery and Luis reaches
        // two.
        new ConversationViewModel().sendGroupMessage(group, messageId, Address.fromSerialized(LUIS));
        waitFor(() -> box(messageId) == MmsDatabase.SENT);
        assertEquals(1, server.getDelivered(ANA).size());
        assertEquals(2, server.getDelivered(LUIS).size());
    }

    @Test
    public void groupMessageGoesPastARefusedMemberAndFails() throws Exception {
        MessageServer server = ApplicationContext.getInstance(context).getMessageServer();
        server.register(ANA);
        server.register(RAMON);
        allowWork();
        String groupId = GroupUtil.getEncodedId(new byte[] {4, 5, 6}, false);
        // Luis is a member but is not registered. Ana and Ramón must still receive the message
        // while the message as a whole ends FAILED.
        DatabaseFactory.getGroupDatabase(context).create(groupId, "Amigos", Arrays.asList(Address.fromSerialized(LOCAL_NUMBER),
                Address.fromSerialized(ANA), Address.fromSerialized(LUIS), Address.fromSerialized(RAMON)), new LinkedList<>(), null);

        Recipient group = Recipient.from(context, Address.fromSerialized(groupId), false);
        long messageId = DatabaseFactory.getMmsDatabase(context).insertMessageOutbox(new OutgoingSecureMediaMessage(group, "hola",
                new LinkedList<>(), System.currentTimeMillis(), 2, 0, null, Collections.emptyList()), -1, false, null);
        // null as the target sends to every member.
        new ConversationViewModel().sendGroupMessage(group, messageId, null);
        waitFor(() -> box(messageId) == MmsDatabase.FAILED);
        assertEquals(1, server.getDelivered(ANA).size());
        assertEquals(1, server.getDelivered(RAMON).size());
    }

    @Test
    public void mediaMessageCarriesItsAttachments() throws Exception {
        MessageServer server = ApplicationContext.getInstance(context).getMessageServer();
        server.register(ANA);
        allowWork();
        Uri uri = Uri.parse("content://com.example.files/recibo.pdf");
        // The resolver shadow serves these four bytes for the URI, so the attachment can be read
        // without a real provider.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {37, 80, 68, 70}));

        long sent = queue(Recipient.from(context, Address.fromSerialized(ANA), false), null, new SlideDeck.Slide(uri, "application/pdf"));
        waitFor(() -> box(sent) == MmsDatabase.SENT);
        // The first part of the first delivery must keep the slide's content type and bytes
        // unchanged.
        MessageServer.Part part = server.getDelivered(ANA).get(0).parts.get(0);
        assertEquals("application/pdf", part.contentType);
        assertArrayEquals(new byte[] {37, 80, 68, 70}, part.data);
    }

    @Test
    public void friendshipRequestIsStoredInTheThreadAndDelivered() throws Exception {
        MessageServer server = ApplicationContext.getInstance(context).getMessageServer();
        server.register(ANA);
        allowWork();
        Recipient ana = Recipient.from(context, Address.fromSerialized(ANA), false);
        long threadId = DatabaseFactory.getThreadDatabase(context).getThreadIdFor(ana, 2);

        // The request must both reach the server and be stored in the given thread.
        FriendshipManager.sendFriendshipRequest(context, ana, FriendshipManager.FRIENDSHIP_SENDED_TYPE, threadId);
        waitFor(() -> server.getDelivered(ANA).size() == 1);

        // The delivered body is parsed back through OutgoingFriendshipMessage to read its status.
        OutgoingFriendshipMessage delivered = new OutgoingFriendshipMessage(ana, server.getDelivered(ANA).get(0).body, 0, 0);
        assertEquals(Status.SENDED, delivered.getStatus());
        try (Cursor conversation = DatabaseFactory.getMmsDatabase(context).getConversation(threadId, 0)) {
            assertEquals(1, conversation.getCount());
        }
    }

    @Test
    public void friendshipStatusNumbersMapAndBadBase64IsRefused() throws Exception {
        Recipient ana = Recipient.from(context, Address.fromSerialized(ANA), false);
        // Protocol numbers -1 to 3 map in order to these five statuses, with the index equal to
        // number + 1. For example, 1 gives SENDED and -1 gives DEFAULT.
        Status[] expected = {Status.DEFAULT, Status.SENDED, Status.ALLOWED, Status.DENIED, Status.EXPIRED};
        for (int number = -1; number <= 3; number++) {
            String body = Base64.encodeBytes(FriendShip.newBuilder().setStatus(FriendShip.Status.forNumber(number)).build().toByteArray());
            assertEquals(expected[number + 1], new OutgoingFriendshipMessage(ana, body, 0, 0).getStatus());
        }
        // A body that isn't Base64 must make the constructor throw IOException, and reaching
        // fail() means it didn't.
        try {
            new OutgoingFriendshipMessage(ana, "no es base64!", 0, 0);
            fail();
        } catch (IOException expectedFailure) {
        }
    }

    /**
     * Finds or creates the recipient's thread, inserts the message into the outbox with any slides
     * given, then hands it to the view model to send. It returns the message id that box reads.
     */
    private long queue(Recipient recipient, String body, SlideDeck.Slide... attachments) throws Exception {
        long threadId  = DatabaseFactory.getThreadDatabase(context).getThreadIdFor(recipient, 2);
        long messageId = DatabaseFactory.getMmsDatabase(context).insertMessageOutbox(new OutgoingSecureMediaMessage(recipient,
                body, Arrays.asList(attachments), System.currentTimeMillis(), 2, 0, null, Collections.emptyList()), threadId, false, null);
        new ConversationViewModel().sendMediaMessage(recipient, messageId);
        return messageId;
    }

    /**
     * Reads the message's MESSAGE_BOX value, which waitFor polls until it reaches SENT or FAILED.
     */
    private int box(long messageId) {
        try (Cursor message = DatabaseFactory.getMmsDatabase(context).getMessage(messageId)) {
            message.moveToFirst();
            return message.getInt(message.getColumnIndexOrThrow(MmsDatabase.MESSAGE_BOX));
        }
    }
}
