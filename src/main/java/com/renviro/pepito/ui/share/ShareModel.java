/*
 * Takes content shared into the app and sends it as outgoing secure media messages to one or more
 * recipients. The content can come from a single or multiple stream intent, a camera URI or plain
 * text. The setData methods fill listUriStreamExtra and call initShareWithUriList, which rejects
 * unsupported audio and reads the destination from the intent extras. It then shows the contact
 * list, opens a preview, or adds the intent's recipient and starts sending. attempSendMessage
 * sends images and videos as one multiple deck and audios one at a time, each through
 * tryProcessUri, an optional background copy and processSendMessageWithUri, after which the
 * onAttachmentChanged listener callback calls send, which stores and dispatches the messages and
 * starts the next audio. The recipient list, the audio index and the isFinishedAudios and
 * initOneContact flags carry this state across those callbacks.
 */
package com.renviro.pepito.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.provider.OpenableColumns;
import android.util.Log;

import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.MmsDatabase;
import com.renviro.pepito.database.ThreadDatabase;
import com.renviro.pepito.mms.AttachmentManager;
import com.renviro.pepito.mms.MediaConstraints;
import com.renviro.pepito.mms.MmsException;
import com.renviro.pepito.mms.OutgoingMediaMessage;
import com.renviro.pepito.mms.OutgoingSecureMediaMessage;
import com.renviro.pepito.mms.PartAuthority;
import com.renviro.pepito.mms.SlideDeck;
import com.renviro.pepito.providers.PersistentBlobProvider;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.util.MediaUtil;
import com.renviro.pepito.util.attachment.AttachAudioUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ShareModel implements IContractShare.Model, AttachmentManager.AttachmentListener {
    private static final String TAG = ShareModel.class.getSimpleName();
    private Context mContext;
    private Intent currentIntent;
    private IContractShare.Presenter presenter;
    private AttachmentManager attachmentManager = null;
    private String currentMimeType;
    private Uri currentUriToSend = null;
    /**
     * Set once the intent's own address has been added as the recipient; it then keeps
     * initShareWithUriList from acting again, send from opening a conversation and stopAsyncs from
     * cancelling the copy task.
     */
    private boolean initOneContact = false;
    private Address address;
    private long threadId;
    private int distributionType;
    private List<Recipient> recipientList;
    /**
     * Becomes true when no audio is left to send, and send opens the conversation only after that.
     */
    private boolean isFinishedAudios = false;
    private String messageToSend;
    /**
     * Index of the next audio to start in uriListAudios; it is advanced right after an audio is
     * started, so it runs one ahead of the audio in progress.
     */
    private int currentIndexUriAudios = 0;
    private AsyncTask<Void, Integer, Uri> resolveMediaTask;
    private List<Uri> uriListAudios;
    private List<Uri> uriListImagesVideos;
    private ArrayList<Uri> listUriStreamExtra;

    public ShareModel(IContractShare.Presenter presenter, Context contex) {
        this.presenter = presenter;
        this.mContext = contex;
    }

    @Override
    public void attempSendMessage(List<Uri> uriList) {
        listUriStreamExtra = (ArrayList<Uri>) uriList;
        // A null or empty list falls to the text-only branch below, which sends a deck with no
        // media and the intent's EXTRA_TEXT.
        if (listUriStreamExtra != null && !listUriStreamExtra.isEmpty()) {
            uriListAudios = new ArrayList<>();
            uriListImagesVideos = new ArrayList<>();
            for (Uri uriAux : listUriStreamExtra) {
                String fileType = MediaUtil.getMimeType(mContext, uriAux);
                if (MediaUtil.isAudioType(fileType)) {
                    uriListAudios.add(uriAux);
                } else {
                    uriListImagesVideos.add(uriAux);
                }
            }
            if (uriListAudios.isEmpty()) {
                isFinishedAudios = true;
            } else {
                currentIndexUriAudios = 0;
            }
            // Images and videos go first as one multiple deck, and the first audio waits for the
            // send that follows; e.g. with two images and one audio, the deck is sent, then send
            // starts audio 0 and moves the index to 1. The cast needs mContext to be an Activity.
            if (!uriListImagesVideos.isEmpty()) {
                attachmentManager = new AttachmentManager((Activity) mContext, this);
                attachmentManager.setMediasWithoutInflateMultiple(
                        (ArrayList<Uri>) uriListImagesVideos);
            } else {
                // Audios are sent one by one; the rest follow from send()
                currentUriToSend = uriListAudios.get(currentIndexUriAudios);
                tryProcessUri();
                currentIndexUriAudios++;
            }
        } else {
            if (currentIntent != null) {
                messageToSend = currentIntent.getStringExtra(Intent.EXTRA_TEXT);
            }
            attachmentManager = new AttachmentManager((Activity) mContext, this);
            // isFinishedAudios is set before send so that send opens the conversation unless a
            // direct share already did; without EXTRA_TEXT the text is whatever setMessageToSend
            // left.
            isFinishedAudios = true;
            send(recipientList, attachmentManager.buildSlideDeck(), messageToSend);
        }
    }

    private void tryProcessUri() {
        // URIs that PartAuthority does not treat as local are first copied by
        // ResolverUriAsyncTask, whose onPostExecute comes back to processSendMessageWithUri with
        // the copy; local ones are attached at once.
        if (currentUriToSend == null || !PartAuthority.isLocalUri(currentUriToSend)) {
            resolveMediaTask = new ResolverUriAsyncTask(currentUriToSend).execute();
        } else {
            processSendMessageWithUri(currentUriToSend, recipientList);
        }
    }

    private void processSendMessageWithUri(Uri uri, List<Recipient> recipientList) {
        // With no recipients nothing is attached, so no message is sent for this URI.
        if (recipientList != null && !recipientList.isEmpty()) {
            attachmentManager = new AttachmentManager((Activity) mContext, ShareModel.this);
            currentMimeType = MediaUtil.getMimeType(mContext, uri);
            // Images attach as IMAGE, videos as VIDEO and every other type, such as audio, as
            // DOCUMENT, all under push media constraints.
            if (MediaUtil.isImageType(currentMimeType) || MediaUtil.isVideoType(currentMimeType)) {
                AttachmentManager.MediaType type =
                        MediaUtil.isImageType(currentMimeType) ?
                                AttachmentManager.MediaType.IMAGE : AttachmentManager.MediaType.VIDEO;
                attachmentManager.setMediaWithoutInflate(uri, type,
                        MediaConstraints.getPushMediaConstraints());
            } else {
                attachmentManager.setMediaWithoutInflate(uri, AttachmentManager.MediaType.DOCUMENT,
                        MediaConstraints.getPushMediaConstraints());
            }
        }
    }

    @Override
    public void handleShowPreviewOrSend() {
        // With stream URIs the preview opens first. Otherwise this goes to attempSendMessage,
        // whose empty-list branch sends the intent's EXTRA_TEXT.
        if (listUriStreamExtra != null && !listUriStreamExtra.isEmpty()) {
            showMediaPreview();
        } else {
            attempSendMessage(listUriStreamExtra);
        }
    }

    @Override
    public void onAttachmentChanged() {
        // EXTRA_TEXT, when the intent has it, replaces any comment from setMessageToSend; without
        // it the stored comment is sent. Both branches pick the deck the same way.
        if (currentIntent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            if (currentIntent != null) {
                messageToSend = currentIntent.getStringExtra(Intent.EXTRA_TEXT);
            }
            // A multiple deck, when the manager has one, takes precedence over the deck built from
            // its single attachment.
            if (attachmentManager.getDeckMultiple() == null) {
                send(recipientList, attachmentManager.buildSlideDeck(), messageToSend);
            } else {
                send(recipientList, attachmentManager.getDeckMultiple(), messageToSend);
            }
        } else {
            if (attachmentManager.getDeckMultiple() == null) {
                send(recipientList, attachmentManager.buildSlideDeck(), messageToSend);
            } else {
                send(recipientList, attachmentManager.getDeckMultiple(), messageToSend);
            }
        }
    }

    /**
     * Sends one outgoing message per recipient, all with the same deck and text, and then queues
     * the next audio, if any. A message that can't be stored gets no worker.
     */
    private void send(List<Recipient> recipientListToSend, SlideDeck buildSlideDeck,
                      String messageToSend) {
        for (Recipient recipient : recipientListToSend) {
            // The recipient's expiry value is multiplied by 1000, so 30 becomes 30000, and
            // getExpiresIn later hands that value to the media worker.
            OutgoingMediaMessage outgoingMediaMessage = new OutgoingMediaMessage(
                    recipient, buildSlideDeck, messageToSend,
                    System.currentTimeMillis(),
                    -1,
                    recipient.getExpireMessages() * 1000,
                    2,
                    null,
                    Collections.emptyList());

            outgoingMediaMessage = new OutgoingSecureMediaMessage(outgoingMediaMessage);

            ThreadDatabase threadDatabase = DatabaseFactory.getThreadDatabase(mContext);
            MmsDatabase database = DatabaseFactory.getMmsDatabase(mContext);

            // The thread is looked up per recipient from the message's distribution type, not from
            // the threadId field read from the intent.
            long allocatedThreadId =
                    threadDatabase.getThreadIdFor(outgoingMediaMessage.getRecipient(),
                            outgoingMediaMessage.getDistributionType());
            long messageId = 0;

            try {
                messageId = database.insertMessageOutbox(outgoingMediaMessage, allocatedThreadId,
                        false, null);
            } catch (MmsException e) {
                Log.w(TAG, e);
                // A failed insert skips only this recipient's worker; the loop goes on and the
                // audio queue below still advances.
                continue;
            }

            // Groups that are not MMS groups get the group worker; every other recipient, MMS
            // groups included, gets the media worker with the message's expiry.
            if (ShareModel.isGroupPushSend(recipient)) {
                presenter.initGroupSendWorker(recipient, messageId, null);
            } else {
                presenter.initSendMediaWorker(recipient, false, messageId,
                        outgoingMediaMessage.getExpiresIn());
            }
        }
        // Each send starts the next audio: with two audios and no images, attempSendMessage starts
        // audio 0 and sets the index to 1, the first send starts audio 1 and sets it to 2, and the
        // second send finds 2 equal to the size and marks audios finished.
        if (uriListAudios != null) {
            if (currentIndexUriAudios < uriListAudios.size()) {
                currentUriToSend = uriListAudios.get(currentIndexUriAudios);
                tryProcessUri();
                currentIndexUriAudios++;
            } else {
                isFinishedAudios = true;
            }
        }
        // The conversation opened is the one for the last recipient in the list. A direct share
        // has opened its own already.
        if (isFinishedAudios && !initOneContact) {
            // recipientList must hold at least one recipient here.
            presenter.initConversation(recipientList.get(recipientList.size() - 1));
        }
    }

    private static boolean isGroupPushSend(Recipient recipient) {
        return recipient.getAddress().isGroup() && !recipient.getAddress().isMmsGroup();
    }

    @Override
    public void setData(Intent intent) {
        this.currentIntent = intent;
        listUriStreamExtra = new ArrayList<>();
        // Only the single EXTRA_STREAM is read; without it the list stays empty and no audio check
        // runs.
        if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            listUriStreamExtra.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        initShareWithUriList();
    }

    @Override
    public void setMessageToSend(String comment) {
        this.messageToSend = comment;
    }

    @Override
    public void setMultipleData(Intent intent) {
        currentIntent = intent;
        listUriStreamExtra = new ArrayList<>();
        // An EXTRA_STREAM list is taken as is; otherwise a single EXTRA_STREAM is wrapped in the
        // new list, and with neither the list stays empty.
        if (intent
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
            listUriStreamExtra =
                    intent
                            .getParcelableArrayListExtra(
                                    Intent.EXTRA_STREAM
                            );
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            listUriStreamExtra.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        initShareWithUriList();
    }

    @Override
    public void setDataFromCamera(Uri uri) {
        // currentIntent is not replaced, so initShareWithUriList reads the destination extras of
        // the intent given earlier to setData or setMultipleData.
        listUriStreamExtra = new ArrayList<>();
        listUriStreamExtra.add(uri);
        initShareWithUriList();
    }

    @Override
    public void showMediaPreview() {
        presenter.initMediaPreview(listUriStreamExtra);
    }

    @Override
    public void stopAsyncs() {
        // A copy a direct share handed off when it finished the screen is left to finish.
        if (resolveMediaTask != null && !initOneContact) {
            // cancel(true) may interrupt the copy, and a cancelled AsyncTask skips onPostExecute,
            // so the pending audio is never attached.
            resolveMediaTask.cancel(true);
        }
    }

    @Override
    public void updateRecipientsSelectionList(boolean isAdd, Recipient recipient) {
        // The list is created on first use. Adding the same recipient twice keeps both entries,
        // and removal drops only the first equal one.
        if (this.recipientList == null) {
            this.recipientList = new LinkedList<>();
        }
        if (isAdd) {
            this.recipientList.add(recipient);
        } else {
            this.recipientList.remove(recipient);
        }
        presenter.showRecipients(this.recipientList);
    }

    private void initShareWithUriList() {
        // Null entries are skipped, and the share ends at the first URI that isValidAudio
        // rejects.
        for (Uri uri : listUriStreamExtra) {
            if (uri != null && !AttachAudioUtils.isValidAudio(mContext, uri)) {
                presenter.showToast(R.string.msg_audioUnSupported);
                presenter.finishActivity();
                return;
            }
        }
        // The destination counts as resolved only when all three extras are present; e.g.
        // thread_id 12 and distribution_type 0 without address_marshalled still shows the contact
        // list.
        this.address = resolveAddressFromIntent();
        threadId = currentIntent.getLongExtra("thread_id", -1);
        distributionType = currentIntent.getIntExtra("distribution_type",
                -1);
        boolean hasResolvedDestination =
                threadId != -1 && address != null && distributionType != -1;
        if (!hasResolvedDestination) {
            presenter.showContacts(true);
        } else {
            // With recipients already chosen, a share that is not direct opens the conversation
            // when there is no media and the preview otherwise.
            if (recipientList != null && !recipientList.isEmpty()) {
                if (!initOneContact) {
                    if (listUriStreamExtra.isEmpty()) {
                        presenter.createConversation(threadId, address, distributionType, null);
                    } else {
                        presenter.initMediaPreview(listUriStreamExtra);
                    }
                }
            } else {
                // On the first resolved call, the intent's address becomes a recipient and sending
                // starts at once. The flag then stops the branch above from acting again, and send()
                // from opening the conversation this branch opens.
                if (recipientList == null) {
                    recipientList = new ArrayList<>();
                }
                recipientList.add(Recipient.from(mContext, address, false));
                initOneContact = true;
                attempSendMessage(listUriStreamExtra);
                presenter.createConversation(threadId, address, distributionType, null);
            }
        }
    }

    private Address resolveAddressFromIntent() {
        Address address = null;
        // The address arrives as a marshalled Parcel: its bytes are unmarshalled, the position is
        // reset to 0 so reading starts at the beginning, and the parcel is recycled after reading.
        // Without the extra, null is returned and the destination counts as unresolved.
        if (currentIntent.hasExtra("address_marshalled")) {
            Parcel parcel = Parcel.obtain();
            byte[] parcelData = currentIntent.getByteArrayExtra("address_marshalled");
            parcel.unmarshall(parcelData, 0, parcelData.length);
            parcel.setDataPosition(0);
            address = parcel.readParcelable(mContext.getClassLoader());
            parcel.recycle();
        }
        return address;
    }

    private class ResolverUriAsyncTask extends AsyncTask<Void, Integer, Uri> {

        private Uri uri;

        public ResolverUriAsyncTask(Uri uriToProcess) {
            this.uri = uriToProcess;
        }

        private InputStream openFileUri(Uri uri) throws IOException {
            // Canonical paths resolve symbolic links and dot segments before the check, so a path
            // that only appears to lie outside the data directory is still caught.
            File file = new File(uri.getPath()).getCanonicalFile();
            File dataDir = new File(mContext.getApplicationInfo().dataDir).getCanonicalFile();
            // A file under the app's data directory is refused with an IOException, which
            // doInBackground turns into a null result.
            if (isInsideDirectory(file, dataDir)) {
                throw new IOException("File is in application storage");
            }
            return new FileInputStream(file);
        }

        private boolean isInsideDirectory(File file, File directory) {
            String dirPath = directory.getPath();
            String path = file.getPath();
            // The separator check keeps sibling names apart: with directory /d/app, /d/app/x is
            // inside but /d/app2/x is not.
            return path.equals(dirPath) || path.startsWith(dirPath + File.separator);
        }

        // Copies the shared content into a local blob that can be attached
        @Override
        protected Uri doInBackground(Void... voids) {
            Cursor cursor = null;

            try {
                if (uri != null) {
                    InputStream inputStream;

                    // file URIs are opened directly after the directory check; every other scheme
                    // goes through the content resolver.
                    if ("file".equals(uri.getScheme())) {
                        inputStream = openFileUri(uri);
                    } else {
                        inputStream = mContext.getContentResolver().openInputStream(uri);
                    }

                    if (inputStream != null) {
                        String filename = null;
                        Long fileSize = null;
                        // Name and size are optional: with no row both stay null, and a missing
                        // column throws IllegalArgumentException, which is logged while the blob
                        // is still created with what was read.
                        cursor = mContext.getContentResolver().query(uri, new String[]
                                {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null,
                                null, null);

                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                filename = cursor.getString(
                                        cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));

                                fileSize = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                            }
                        } catch (IllegalArgumentException e) {
                            Log.w(TAG, e);
                        }

                        // The blob takes the MIME type looked up for the original URI.
                        return PersistentBlobProvider.getInstance(mContext)
                                .create(mContext, inputStream,
                                        MediaUtil.getMimeType(mContext, uri), filename,
                                        fileSize);
                    }
                }
                // null comes back when there is no URI or no stream, and also on any IOException,
                // including the refused data-directory file.
                return null;
            } catch (IOException ioe) {
                Log.w(TAG, ioe);
                return null;
            } finally {
                // The cursor is closed on every path, including the early returns.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            // onPostExecute runs on the main thread, so the result is stored and attached there; a
            // null result is passed on as is.
            currentUriToSend = uri;
            processSendMessageWithUri(currentUriToSend, recipientList);
        }
    }
}
