/*
 * Shows one conversation and sends from it. onCreate resolves the thread once, puts a
 * ConversationFragment for it in place and wires the send and attach buttons. Attaching goes from
 * picker to preview: the picked uris are kept in mediaUris, and the preview is opened for a
 * result. While the preview is open it can replace that list through setMediaUris and send through
 * sendMessage on the static instance. sendMessage turns the compose text and those uris into one
 * secure message, hands it to MessageSender, empties both inputs and reloads the fragment.
 */
package com.renviro.pepito.ui.conversation.conversation;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;
import com.renviro.pepito.R;
import com.renviro.pepito.components.ComposeText;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.mms.AttachmentManager;
import com.renviro.pepito.mms.OutgoingMediaMessage;
import com.renviro.pepito.mms.OutgoingSecureMediaMessage;
import com.renviro.pepito.mms.SlideDeck;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.sms.MessageSender;
import com.renviro.pepito.ui.conversation.dialogs.expiration.ExpirationDialog;
import com.renviro.pepito.ui.conversation.fragment.ConversationFragment;
import com.renviro.pepito.ui.preview.multiple.NnMediaPreviewActivity;
import com.renviro.pepito.util.MediaUtil;
import com.renviro.pepito.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One conversation: its messages, sending text and picked media, the disappearing time in the menu.
 */
public class ConversationActivity extends PassphraseRequiredActionBarActivity {

    private static final String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Request codes that tell the picker's result apart from the preview's return in
     * onActivityResult.
     */
    private static final int PICK_GALLERY = 1;
    private static final int PREVIEW_MEDIA = 2;

    // The conversation on screen (the last resumed), which the media preview sends through.
    public static ConversationActivity instance;

    /**
     * Read, trimmed and emptied by sendMessage.
     */
    public ComposeText composeText;

    private Address address;
    private long threadId;
    private int distributionType;
    private ConversationFragment fragment;
    /**
     * Shared by the picker result, setMediaUris and sendMessage; the list is only cleared and
     * refilled, never replaced, so all three work on the same list.
     */
    private final ArrayList<Uri> mediaUris = new ArrayList<>();

    /** Opens the conversation with the address, in its own thread when threadId is -1. */
    public static Intent createIntent(Context context, Address address, long threadId, int distributionType) {
        // These three extras are the ones onCreate reads back.
        return new Intent(context, ConversationActivity.class).putExtra("address", address)
                .putExtra("thread_id", threadId).putExtra("distribution_type", distributionType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean ready) {
        setContentView(R.layout.activity_conversation);

        address = getIntent().getParcelableExtra("address");
        // 2 is the distribution type the share send uses for its threads.
        distributionType = getIntent().getIntExtra("distribution_type", 2);
        // -1 asks for the recipient's own thread. It is resolved here once, so the fragment and
        // every send from this screen use the same id, and MessageSender never gets -1 from here.
        threadId = getIntent().getLongExtra("thread_id", -1);
        Recipient recipient = Recipient.from(this, address, false);
        if (threadId == -1) {
            threadId = DatabaseFactory.getThreadDatabase(this).getThreadIdFor(recipient, distributionType);
        }
        getSupportActionBar().setTitle(recipient.toShortString());

        fragment = ConversationFragment.newInstance(address, threadId);
        // commitNow attaches the fragment at once rather than on a later pass of the main thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.conversation_fragment, fragment).commitNow();

        composeText = ViewUtil.findById(this, R.id.conversation_composeText);
        findViewById(R.id.conversation_buttonSend).setOnClickListener(v -> sendMessage());
        findViewById(R.id.conversation_buttonAttach).setOnClickListener(v -> AttachmentManager.selectGallery(this, PICK_GALLERY));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume, so instance is the conversation last brought to the front.
        instance = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // What arrives from now on is new at the next opening.
        if (address != null) {
            DatabaseFactory.getThreadDatabase(this).setLastSeen(threadId);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points here; if another conversation resumed in the meantime,
        // its reference is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.conversation_menuExpiration) {
            // A fresh Recipient is built so the dialog marks the time currently stored.
            ExpirationDialog.show(this, Recipient.from(this, address, false));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picked media are kept and previewed; the preview sends through sendMessage(). Once it
     * closes, sent or not, they are dropped.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Any return from the preview, sent or cancelled, drops the kept media, so a later
        // text-only send carries none of them.
        if (reqCode == PREVIEW_MEDIA) {
            mediaUris.clear();
        } else if (reqCode == PICK_GALLERY && resultCode == RESULT_OK) {
            mediaUris.clear();
            // When several items are picked, the uris come in ClipData; a single pick may come
            // only through getData().
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    mediaUris.add(clipData.getItemAt(i).getUri());
                }
            } else {
                mediaUris.add(data.getData());
            }
            Intent intent = new Intent(this, NnMediaPreviewActivity.class);
            intent.putParcelableArrayListExtra("urisList", new ArrayList<>(mediaUris));
            intent.putExtra("address", address);
            intent.putExtra("enter_for_intent", true);
            startActivityForResult(intent, PREVIEW_MEDIA);
        }
    }

    /** The media to send: the preview hands over those it shows. */
    public void setMediaUris(ArrayList<Uri> uris) {
        mediaUris.clear();
        mediaUris.addAll(uris);
    }

    /** Sends the compose text and the kept media as one message, then clears both. */
    public void sendMessage() {
        String text = composeText.getTextTrimmed();
        // The text is trimmed first, so a message of only spaces with no media sends nothing.
        if (text.isEmpty() && mediaUris.isEmpty()) {
            return;
        }
        // Read anew, so a disappearing time chosen meanwhile applies.
        Recipient recipient = Recipient.from(this, address, false);
        SlideDeck slideDeck = new SlideDeck();
        for (Uri uri : mediaUris) {
            // Each uri becomes one slide, typed by its own MIME type.
            slideDeck.addSlide(new SlideDeck.Slide(uri, MediaUtil.getMimeType(this, uri)));
        }
        // The expire time is stored in seconds and the message takes milliseconds: 300 s becomes
        // 300000, and 0 (off) stays 0.
        OutgoingMediaMessage message = new OutgoingSecureMediaMessage(new OutgoingMediaMessage(recipient,
                slideDeck, text, System.currentTimeMillis(), -1, recipient.getExpireMessages() * 1000L,
                distributionType, null, Collections.emptyList()));
        // threadId was resolved in onCreate, so the message goes to the thread on screen.
        MessageSender.send(this, message, threadId, false, null);

        // Both inputs are emptied only after the message is handed off; then the fragment's loader
        // restarts so the new row shows.
        composeText.setText("");
        mediaUris.clear();
        fragment.reload();
    }
}
