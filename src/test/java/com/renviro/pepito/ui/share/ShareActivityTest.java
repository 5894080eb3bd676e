/*
 * Drives ShareActivity under Robolectric with share intents whose stream URIs point at files in a
 * temporary folder. It then checks what the activity wrote to MmsDatabase and which activities it
 * started. Helpers build the intents, answer the contact picker and media preview with results,
 * and read conversations and message boxes back. Started activities are consumed in a fixed order:
 * picker, then preview after the send click, then the conversation. The tests that wait for the
 * SENT box first register the recipients' numbers with the application's message server.
 */
package com.renviro.pepito.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.widget.TextView;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.PepitoTest;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.MmsDatabase;
import com.renviro.pepito.providers.PersistentBlobProvider;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.contacts.ContactSelectionActivity;
import com.renviro.pepito.ui.conversation.conversation.ConversationActivity;
import com.renviro.pepito.ui.preview.multiple.NnMediaPreviewActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Shares files made outside the app's data directory, as another app would. */
public class ShareActivityTest extends PepitoTest {

    /**
     * Each test gets a fresh directory, deleted afterwards, and intent() writes the shared files
     * into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The first test expects these serialized numbers to appear joined in pick order, separated by
     * a comma and a space.
     */
    private final Address ana  = Address.fromSerialized("+34600000002");
    private final Address luis = Address.fromSerialized("+34600000003");

    @Test
    public void twoImagesGoToEachPickedContactAndOpenTheLastConversation() throws Exception {
        allowWork();
        ApplicationContext.getInstance(context).getMessageServer().register(ana.serialize());
        ApplicationContext.getInstance(context).getMessageServer().register(luis.serialize());
        // With ACTION_SEND_MULTIPLE, intent() puts both file URIs into one list extra.
        ShareActivity activity = share(Intent.ACTION_SEND_MULTIPLE, "a.png", "b.jpg");
        pickAndSend(activity, ana, luis);

        assertEquals("+34600000002, +34600000003",
                ((TextView) activity.findViewById(R.id.share_recipients)).getText().toString());
        for (Address address : Arrays.asList(ana, luis)) {
            Cursor messages = conversation(address);
            assertEquals(1, messages.getCount());
            messages.moveToFirst();
            // Column 0 is read as the message id that is then used to fetch its attachments.
            long id = messages.getLong(0);
            // Both shared files land as two attachments on the single message each recipient gets.
            assertEquals(2, DatabaseFactory.getMmsDatabase(context).getAttachments(id).getCount());
            // Sending finishes asynchronously, so the test waits for the box to reach SENT instead
            // of asserting it at once.
            waitFor(() -> box(id) == MmsDatabase.SENT);
        }
        // The conversation that opens is the last picked contact's, here luis.
        assertConversationOpened(activity, luis);
    }

    @Test
    public void textGoesToEachPickedContactAndOpensTheLastConversation() throws Exception {
        // Plain text carries no stream, so the intent is built here instead of through intent(),
        // and no preview step follows the send click.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "mira esto");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        pick(activity, ana, luis);
        activity.findViewById(R.id.share_send).performClick();

        for (Address address : Arrays.asList(ana, luis)) {
            Cursor messages = conversation(address);
            assertEquals(1, messages.getCount());
            messages.moveToFirst();
            assertEquals("mira esto", messages.getString(messages.getColumnIndexOrThrow(MmsDatabase.BODY)));
        }
        assertConversationOpened(activity, luis);
    }

    @Test
    public void unsupportedAudioToastsAndFinishes() throws Exception {
        // The activity rejects the flac file during setup, before any picker is started.
        ShareActivity activity = share(Intent.ACTION_SEND, "a.flac");
        assertEquals(context.getString(R.string.msg_audioUnSupported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Nothing was started at all, neither picker nor conversation.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void directShareSendsAtOnceToTheGivenAddress() throws Exception {
        // The extras from direct() name the recipient, so setup alone sends, with no picker or
        // send click.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, direct("a.png")).setup().get();

        Cursor messages = conversation(ana);
        assertEquals(1, messages.getCount());
        messages.moveToFirst();
        assertEquals(1, DatabaseFactory.getMmsDatabase(context).getAttachments(messages.getLong(0)).getCount());
        assertConversationOpened(activity, ana);
    }

    @Test
    public void directAudioIsSentAfterTheScreenIsDestroyed() throws Exception {
        allowWork();
        ApplicationContext.getInstance(context).getMessageServer().register(ana.serialize());
        // Only create() runs, then the screen is destroyed right away; the send has to finish
        // after that.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, direct("a.mp3")).create();
        assertConversationOpened(controller.get(), ana);
        controller.destroy();

        // The message may be stored only after destroy returns, so its arrival is awaited.
        waitFor(() -> conversation(ana).getCount() == 1);
        Cursor messages = conversation(ana);
        messages.moveToFirst();
        long id = messages.getLong(0);
        assertEquals(1, DatabaseFactory.getMmsDatabase(context).getAttachments(id).getCount());
        waitFor(() -> box(id) == MmsDatabase.SENT);
        // Apart from the conversation launch already consumed, no other activity was started.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void twoAudiosAreCopiedAndSentOneAfterTheOther() throws Exception {
        ShareActivity activity = share(Intent.ACTION_SEND_MULTIPLE, "a.mp3", "b.mp3");
        pickAndSend(activity, ana);
        // Two audio files give two separate messages in the same conversation.
        waitFor(() -> conversation(ana).getCount() == 2);

        Cursor messages = conversation(ana);
        // The expected order is the reverse of the order the files were shared in.
        for (String expected : new String[] {"b.mp3", "a.mp3"}) {
            messages.moveToNext();
            Cursor parts = DatabaseFactory.getMmsDatabase(context).getAttachments(messages.getLong(0));
            assertEquals(1, parts.getCount());
            parts.moveToFirst();
            Uri blob = Uri.parse(parts.getString(parts.getColumnIndexOrThrow(MmsDatabase.PART_URI)));
            assertEquals("audio/mpeg", PersistentBlobProvider.getMimeType(blob));
            try (InputStream in = PersistentBlobProvider.getInstance(context).getStream(context, blob)) {
                // intent() wrote each file's name as its content, so reading that many bytes
                // proves the blob is a copy of the right file; "b.mp3" is 5 bytes.
                byte[] data = new byte[expected.length()];
                assertEquals(expected.length(), in.read(data));
                assertEquals(expected, new String(data));
            }
        }
        assertConversationOpened(activity, ana);
    }

    /**
     * Each name becomes a file holding the name's bytes. ACTION_SEND gets only the first URI as a
     * single extra, and any other action gets the whole list.
     */
    private Intent intent(String action, String... names) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) {
            File file = folder.newFile(name);
            Files.write(file.toPath(), name.getBytes());
            uris.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(action);
        if (Intent.ACTION_SEND.equals(action)) {
            return intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        return intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    private Intent direct(String name) throws Exception {
        // The same distribution type, 2, is used for the thread lookup and for the extra, so both
        // describe the same thread.
        long threadId = DatabaseFactory.getThreadDatabase(context).getThreadIdFor(Recipient.from(context, ana, false), 2);
        // The address is marshalled to bytes through a Parcel, which is recycled once the bytes
        // are in the intent.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(ana, 0);
        Intent intent = intent(Intent.ACTION_SEND, name).putExtra("address_marshalled", parcel.marshall())
                .putExtra("thread_id", threadId).putExtra("distribution_type", 2);
        parcel.recycle();
        return intent;
    }

    private ShareActivity share(String action, String... names) throws Exception {
        return Robolectric.buildActivity(ShareActivity.class, intent(action, names)).setup().get();
    }

    /**
     * After the picker and the send click, the preview is answered with RESULT_OK, a comment and
     * the same urisList it received, as if confirmed unchanged.
     */
    private void pickAndSend(ShareActivity activity, Address... picked) {
        pick(activity, picked);
        activity.findViewById(R.id.share_send).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(NnMediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("comment", "hola")
                .putParcelableArrayListExtra("urisList", preview.getParcelableArrayListExtra("urisList")));
    }

    /**
     * Checks that the picker is ContactSelectionActivity in multi-select mode, then returns the
     * given addresses in the given order.
     */
    private void pick(ShareActivity activity, Address... picked) {
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactSelectionActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("multi_select", false));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("addresses", new ArrayList<>(Arrays.asList(picked))));
    }

    private Cursor conversation(Address address) {
        // The thread is looked up by recipient, and all of its messages are read from the start.
        long threadId = DatabaseFactory.getThreadDatabase(context).getThreadIdIfExistsFor(Recipient.from(context, address, false));
        return DatabaseFactory.getMmsDatabase(context).getConversation(threadId, 0);
    }

    /**
     * Reads the MESSAGE_BOX column of one message, and try-with-resources closes the cursor.
     */
    private int box(long messageId) {
        try (Cursor cursor = DatabaseFactory.getMmsDatabase(context).getMessage(messageId)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndexOrThrow(MmsDatabase.MESSAGE_BOX));
        }
    }

    /**
     * This takes the next started activity, so any picker and preview must already have been
     * consumed.
     */
    private void assertConversationOpened(ShareActivity activity, Address address) {
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(address, conversation.getParcelableExtra("address"));
        assertTrue(activity.isFinishing());
    }
}
