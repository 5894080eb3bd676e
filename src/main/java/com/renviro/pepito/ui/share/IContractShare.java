/*
 * Declares the three roles of the share screen as nested interfaces. Every View method has a
 * Presenter method of the same name, and only initGroupSendWorker takes an extra Object there.
 * Every Model method also has a Presenter counterpart with the same parameters, and only
 * updateRecipientsSelectionList is named differently, as updateSelectionList. This lets a
 * presenter pass each call through to the model or to the view.
 */
package com.renviro.pepito.ui.share;

import android.content.Intent;
import android.net.Uri;

import com.renviro.pepito.database.Address;
import com.renviro.pepito.mms.AttachmentManager;
import com.renviro.pepito.recipients.Recipient;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract of the share screen: the view calls the presenter, the presenter drives the model, and
 * the model answers through the presenter.
 */
public interface IContractShare {

    /**
     * Implemented by ShareActivity.
     */
    interface View {
        void showToast(int msg);

        void finishActivity();

        void showContacts(boolean show);

        void showContactsAnimate();

        void createConversation(long threadId, Address address, int distributionType, Uri attachment);

        void onBackPressed();

        void showRecipients(List<Recipient> recipientList);

        void setMedia(Uri uriStreamExtra, AttachmentManager.MediaType mediaType);

        void initMediaPreview(ArrayList<Uri> uris);

        void showAlertDialogShareInfo();

        void initConversation(Recipient recipient);

        void initSendMediaWorker(Recipient recipient, boolean isInitComunication, long messageId, long expiresIn);

        void initGroupSendWorker(Recipient recipient, long messageId);
    }

    interface Presenter {
        void setData(Intent intent);

        void showToast(int msg);

        void finishActivity();

        void showContacts(boolean show);

        void showContactsAnimate();

        void createConversation(long threadId, Address address, int distributionType, Uri attachment);

        void onBackPressed();

        /**
         * ShareActivity calls this with isAdd true, once for each address the contact picker
         * returns.
         */
        void updateSelectionList(boolean isAdd, Recipient recipient);

        void showRecipients(List<Recipient> recipientList);

        void showMediaPreview();

        void setMedia(Uri uriStreamExtra, AttachmentManager.MediaType mediaType);

        void initMediaPreview(ArrayList<Uri> uris);

        /**
         * Reached from ShareActivity.send, the send button's handler.
         */
        void handleShowPreviewOrSend();

        void showAlertDialogShareInfo();

        void initConversation(Recipient recipient);

        /**
         * ShareActivity calls this with the preview's "comment" extra just before
         * attempSendMessage.
         */
        void setMessageToSend(String comment);

        /**
         * Receives the uri list the preview screen returns under "urisList".
         */
        void attempSendMessage(List<Uri> uriList);

        /**
         * Called from ShareActivity.onDestroy.
         */
        void stopAsyncs();

        /**
         * Used instead of setData when the launching intent's action is ACTION_SEND_MULTIPLE.
         */
        void setMultipleData(Intent intent);

        void initSendMediaWorker(Recipient recipient, boolean isInitComunication, long messageId, long expiresIn);

        /**
         * The Object argument has no counterpart in View.initGroupSendWorker.
         */
        void initGroupSendWorker(Recipient recipient, long messageId, Object o);

        void setDataFromCamera(Uri uri);
    }

    interface Model {
        void attempSendMessage(List<Uri> uriList);

        void handleShowPreviewOrSend();

        void setData(Intent intent);

        void setMessageToSend(String comment);

        void setMultipleData(Intent intent);

        void setDataFromCamera(Uri uri);

        void showMediaPreview();

        void stopAsyncs();

        void updateRecipientsSelectionList(boolean isAdd, Recipient recipient);
    }
}
