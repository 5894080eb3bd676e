/*
 * Robolectric tests of the conversation screen for one fixed contact: sending text and media,
 * paging older messages through a footer, scrolling to the first unseen message, and choosing a
 * disappearing-message time. Each test seeds the MMS database through insert or a real send, opens
 * the activity with open(), and waits with waitFor for asynchronous loads before asserting. Checks
 * read the list adapter, the database through newest(), or the stub message server. All helpers
 * work on the single address field, and threadId gives that contact's thread with distribution
 * type 2.
 */
package com.renviro.pepito.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.PepitoTest;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.MmsDatabase;
import com.renviro.pepito.mms.OutgoingSecureMediaMessage;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.stubs.MessageServer;
import com.renviro.pepito.ui.conversation.conversation.ConversationActivity;
import com.renviro.pepito.ui.preview.multiple.NnMediaPreviewActivity;

import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ConversationActivityTest extends PepitoTest {

    private static final String ANA = "+34600000002";

    private final Address address = Address.fromSerialized(ANA);

    @Test
    public void sendStoresTheMessageAndDeliversIt() throws Exception {
        // Registering the number on the stub server is what lets getDelivered(ANA) later report
        // the message that reached it.
        MessageServer server = ApplicationContext.getInstance(context).getMessageServer();
        server.register(ANA);
        allowWork();
        ConversationActivity activity = open();
        activity.composeText.setText(" hola ");
        activity.findViewById(R.id.conversation_buttonSend).performClick();

        // The compose box is emptied as soon as Send is clicked, and the stored body is trimmed,
        // so " hola " is saved as "hola".
        assertEquals("", activity.composeText.getText().toString());
        assertEquals("hola", newest(MmsDatabase.BODY));
        // Delivery and the list refresh both finish asynchronously, so the test waits for both
        // together instead of asserting at once.
        waitFor(() -> server.getDelivered(ANA).size() == 1 && list(activity).getAdapter().getItemCount() == 1);
        assertEquals("hola", server.getDelivered(ANA).get(0).body);

        // Picked media go through the preview, which sends what it shows through this conversation.
        activity.findViewById(R.id.conversation_buttonAttach).performClick();
        // Two files are picked. The preview selects its first item, so the Delete click below
        // drops the video and only the PDF is sent.
        ClipData picked = ClipData.newRawUri(null, Uri.parse("file:///sdcard/gol.mp4"));
        picked.addItem(new ClipData.Item(Uri.parse("file:///sdcard/informe.pdf")));
        Intent result = new Intent();
        result.setClipData(picked);
        // The first intent started for result is the attachment picker. Answering it makes the
        // activity start the preview for result, which is taken as the next started intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        NnMediaPreviewActivity previewActivity = Robolectric.buildActivity(NnMediaPreviewActivity.class, preview).setup().get();
        previewActivity.findViewById(R.id.mediaPreview_buttonDelete).performClick();
        previewActivity.findViewById(R.id.mediaPreview_buttonSend).performClick();
        // With no text, the row names its file.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // Rows are newest first, so position 0 is the media message just sent. Its row shows a
        // paperclip and the file name because no text went with it.
        assertEquals("📎 informe.pdf", ((TextView) list(activity).getLayoutManager().findViewByPosition(0)).getText().toString());
        // newest(ID) gives the id of that same message, and exactly one attachment part must be
        // stored for it.
        try (Cursor parts = DatabaseFactory.getMmsDatabase(context).getAttachments(Long.parseLong(newest(MmsDatabase.ID)))) {
            assertEquals(1, parts.getCount());
            assertTrue(parts.moveToFirst());
            assertEquals("application/pdf", parts.getString(parts.getColumnIndexOrThrow(MmsDatabase.PART_CONTENT_TYPE)));
        }
    }

    @Test
    public void footerFrom500MessagesLoadsTheRest() throws Exception {
        // 499 messages fit in one load, so the footer stays hidden. Adding 2 more gives 501: a new
        // activity shows 500 with the footer, and a click on the footer loads the last one.
        insert(499, 1000);
        ConversationActivity activity = open();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 499);
        assertEquals(View.GONE, activity.findViewById(R.id.conversationFragment_footer).getVisibility());

        insert(2, 5000);
        // A fresh activity is opened so that the first load sees the new total.
        ConversationActivity again = open();
        View footer = again.findViewById(R.id.conversationFragment_footer);
        waitFor(() -> list(again).getAdapter().getItemCount() == 500);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        waitFor(() -> list(again).getAdapter().getItemCount() == 501);
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void lastSeenComesFromTheFirstLoadOnly() throws Exception {
        // Five old messages are dated from 1000 and the thread is marked seen. The next 25 are
        // dated one hour (3600000 ms) after the current time.
        insert(5, 1000);
        DatabaseFactory.getThreadDatabase(context).setLastSeen(threadId());
        insert(25, System.currentTimeMillis() + 3600000);
        ConversationActivity activity = open();
        LinearLayoutManager manager = (LinearLayoutManager) list(activity).getLayoutManager();
        // Newest first: the oldest new message is row 24, far above the newest.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 30);
        // With 30 rows newest first, rows 0 to 24 are the 25 later messages and row 24 is the
        // oldest of them. The first load must bring that row on screen.
        assertTrue(manager.findFirstVisibleItemPosition() <= 24 && manager.findLastVisibleItemPosition() >= 24);

        // After scrolling to the top and sending, the reload keeps row 0 in view instead of
        // jumping back to row 24. The last-seen position is used by the first load only.
        list(activity).scrollToPosition(0);
        activity.composeText.setText("otra");
        activity.sendMessage();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 31);
        assertEquals(0, manager.findFirstVisibleItemPosition());
    }

    @Test
    public void dialogStoresTheChosenTimeForTheNextSend() throws Exception {
        // A time of 30 seconds is stored first, so the dialog opens with a row already marked.
        DatabaseFactory.getRecipientDatabase(context).setExpireMessages(Recipient.from(context, address, false), 30);
        ConversationActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.conversation_menuExpiration);
        // The dialog's custom view holds the list of times as its first child.
        RecyclerView times = (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        waitFor(() -> times.getChildCount() == 5);
        // The selected row is drawn in another typeface.
        assertNotEquals(face(times, 0), face(times, 1));

        // Clicking the third row marks it and unmarks the others, so rows 0 and 1 end with the
        // same typeface. It stores 300 seconds on the recipient.
        times.getChildAt(2).performClick();
        waitFor(() -> face(times, 1).equals(face(times, 0)));
        assertNotEquals(face(times, 0), face(times, 2));
        assertEquals(300, Recipient.from(context, address, false).getExpireMessages());

        activity.composeText.setText("se borra");
        activity.sendMessage();
        // EXPIRES_IN is stored in milliseconds: 300 s × 1000 = "300000".
        assertEquals("300000", newest(MmsDatabase.EXPIRES_IN));
    }

    private ConversationActivity open() {
        // The contact is passed under the "address" extra; setup() runs the activity through to
        // resumed.
        Intent intent = new Intent(context, ConversationActivity.class).putExtra("address", address);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    private long threadId() {
        return DatabaseFactory.getThreadDatabase(context).getThreadIdFor(Recipient.from(context, address, false), 2);
    }

    /**
     * Each message gets body "m"+i and date date+i, so the dates are distinct and rise in order.
     */
    private void insert(int count, long date) throws Exception {
        Recipient recipient = Recipient.from(context, address, false);
        long threadId = threadId();
        for (int i = 0; i < count; i++) {
            DatabaseFactory.getMmsDatabase(context).insertMessageOutbox(new OutgoingSecureMediaMessage(recipient,
                    "m" + i, new LinkedList<>(), date + i, 2, 0, null, Collections.emptyList()), threadId, false, null);
        }
    }

    /**
     * Reads the column from the first row of the thread's conversation cursor, and fails if the
     * cursor is empty.
     */
    private String newest(String column) {
        try (Cursor cursor = DatabaseFactory.getMmsDatabase(context).getConversation(threadId(), 1)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    private static RecyclerView list(ConversationActivity activity) {
        return activity.findViewById(R.id.conversationFragment_list);
    }

    private static Typeface face(RecyclerView times, int row) {
        return ((TextView) times.getChildAt(row).findViewById(R.id.itemExpiration_textViewName)).getTypeface();
    }
}
