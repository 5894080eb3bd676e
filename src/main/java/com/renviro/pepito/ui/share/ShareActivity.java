/*
 * onCreate builds the presenter and hands it the launching intent, calling setMultipleData for
 * ACTION_SEND_MULTIPLE and setData for any other action. Two child screens answer through
 * onActivityResult. The contact picker's addresses are added to the selection one by one, and the
 * media preview's comment and uri list are handed over for sending. The other methods are View
 * callbacks. They show toasts, a dialog and the recipients line, start the child screens, open a
 * conversation, or pass a message id to the ConversationViewModel. onDestroy tells the presenter
 * to stop its work.
 */
package com.renviro.pepito.ui.share;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.mms.AttachmentManager;
import com.renviro.pepito.mms.GlideApp;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.contacts.ContactSelectionActivity;
import com.renviro.pepito.ui.conversation.conversation.ConversationActivity;
import com.renviro.pepito.ui.conversation.conversation.viewmodel.ConversationViewModel;
import com.renviro.pepito.ui.preview.multiple.NnMediaPreviewActivity;
import com.renviro.pepito.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives what another app shares: picks the recipients, opens the preview and sends to each.
 */
public class ShareActivity extends PassphraseRequiredActionBarActivity implements IContractShare.View {
    private static final String TAG = ShareActivity.class.getSimpleName();
    /**
     * Request codes tell onActivityResult which child screen answered, so the two must differ.
     */
    private static final int PICK_CONTACTS = 1;
    private static final int PREVIEW = 2;
    // The distribution type ShareModel stores its messages with.
    private static final int DISTRIBUTION_TYPE = 2;

    private IContractShare.Presenter presenter;
    private TextView textViewRecipients;
    private ImageView imageViewMedia;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean ready) {
        setContentView(R.layout.share_activity);
        textViewRecipients = ViewUtil.findById(this, R.id.share_recipients);
        imageViewMedia = ViewUtil.findById(this, R.id.share_media);
        presenter = new SharePresenter(this, this);
        // A multi-item share and a single-item share carry their data differently, so each gets
        // its own presenter entry point.
        if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            presenter.setMultipleData(getIntent());
        } else {
            presenter.setData(getIntent());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker closes the share screen only while no recipient is shown yet, because
        // the recipients text is still empty. A cancelled preview only returns, and the selection
        // is kept.
        if (resultCode != RESULT_OK) {
            if (requestCode == PICK_CONTACTS && textViewRecipients.length() == 0) {
                finish();
            }
            return;
        }
        if (requestCode == PICK_CONTACTS) {
            // Each address becomes a Recipient that is added with isAdd true; an empty list adds
            // nothing.
            ArrayList<Address> addresses = data.getParcelableArrayListExtra("addresses");
            for (Address address : addresses) {
                presenter.updateSelectionList(true, Recipient.from(this, address, false));
            }
        } else if (requestCode == PREVIEW) {
            // The comment is handed over before the send call, so it is already set when
            // attempSendMessage runs.
            presenter.setMessageToSend(data.getStringExtra("comment"));
            presenter.attempSendMessage(data.getParcelableArrayListExtra("urisList"));
        }
    }

    @Override
    protected void onDestroy() {
        // presenter is set only in onCreate, so this check covers a destroy that happens before it
        // ran.
        if (presenter != null) {
            presenter.stopAsyncs();
        }
        super.onDestroy();
    }

    /**
     * Public, with one View parameter: the signature an XML onClick handler needs.
     */
    public void send(View v) {
        presenter.handleShowPreviewOrSend();
    }

    @Override
    public void showToast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void showContacts(boolean show) {
        // With false this does nothing.
        if (show) {
            Intent intent = new Intent(this, ContactSelectionActivity.class);
            // The picker's answer comes back in onActivityResult under PICK_CONTACTS, as the
            // "addresses" list.
            intent.putExtra("multi_select", true);
            startActivityForResult(intent, PICK_CONTACTS);
        }
    }

    @Override
    public void showContactsAnimate() {
        // Same as showContacts(true); no animation is run here.
        showContacts(true);
    }

    @Override
    public void createConversation(long threadId, Address address, int distributionType, Uri attachment) {
        // finish follows startActivity, so leaving the conversation does not return to this share
        // screen.
        startActivity(ConversationActivity.createIntent(this, address, threadId, distributionType));
        finish();
    }

    @Override
    public void showRecipients(List<Recipient> recipientList) {
        List<String> names = new ArrayList<>();
        for (Recipient recipient : recipientList) {
            names.add(recipient.toShortString());
        }
        // Names are joined with ", ", so two recipients give "A, B". An empty list clears the
        // text, which onActivityResult then reads as no recipient chosen.
        textViewRecipients.setText(TextUtils.join(", ", names));
    }

    @Override
    public void setMedia(Uri uriStreamExtra, AttachmentManager.MediaType mediaType) {
        // Glide loads the uri in the background and sets the image on imageViewMedia when it is
        // ready.
        GlideApp.with(this).load(uriStreamExtra).into(imageViewMedia);
    }

    @Override
    public void initMediaPreview(ArrayList<Uri> uris) {
        Intent intent = new Intent(this, NnMediaPreviewActivity.class);
        // The preview gets the uris under "urisList" and answers with the same key plus "comment",
        // both read in onActivityResult for PREVIEW.
        intent.putParcelableArrayListExtra("urisList", uris);
        startActivityForResult(intent, PREVIEW);
    }

    @Override
    public void showAlertDialogShareInfo() {
        // A null positive listener means the OK button only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.share_info_title)
                .setMessage(R.string.share_info_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void initConversation(Recipient recipient) {
        // Opens the recipient's existing thread with DISTRIBUTION_TYPE and no attachment;
        // createConversation then closes this screen.
        createConversation(DatabaseFactory.getThreadDatabase(this).getThreadIdIfExistsFor(recipient),
                recipient.getAddress(), DISTRIBUTION_TYPE, null);
    }

    @Override
    public void initSendMediaWorker(Recipient recipient, boolean isInitComunication, long messageId,
                                    long expiresIn) {
        // ViewModelProviders.of(this) scopes the ConversationViewModel to this activity, so
        // repeated calls get the same instance while it lives. Only recipient and messageId are
        // passed on.
        ViewModelProviders.of(this).get(ConversationViewModel.class).sendMediaMessage(recipient, messageId);
    }

    @Override
    public void initGroupSendWorker(Recipient recipient, long messageId) {
        // Uses the same activity-scoped ConversationViewModel as initSendMediaWorker.
        ViewModelProviders.of(this).get(ConversationViewModel.class).sendGroupMessage(recipient, messageId, null);
    }
}
