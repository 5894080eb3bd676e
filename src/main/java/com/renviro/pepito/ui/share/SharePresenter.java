/*
 * Passes calls between the share screen's view and a ShareModel that the constructor creates with
 * this presenter as its callback target. Requests from the view, such as setData,
 * attempSendMessage or stopAsyncs, go to the model, and the model's results, such as toasts,
 * contact lists, previews, conversations and send workers, go to the view. Every method acts only
 * while view is non-null, and view is set only in the constructor, so a presenter built with a
 * null view does nothing at all.
 */
package com.renviro.pepito.ui.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renviro.pepito.database.Address;
import com.renviro.pepito.mms.AttachmentManager;
import com.renviro.pepito.recipients.Recipient;

import java.util.ArrayList;
import java.util.List;

public class SharePresenter implements IContractShare.Presenter {
    private static final String TAG = SharePresenter.class.getSimpleName();
    private IContractShare.View view;
    private IContractShare.Model model;
    private Context mContext;

    public SharePresenter(IContractShare.View view, Context contex) {
        this.view = view;
        // The model receives this presenter, so its results come back through the methods below.
        this.model = new ShareModel(this, contex);
        this.mContext = contex;
    }

    @Override
    public void setData(Intent intent) {
        // The view check also guards calls bound for the model, not only those reaching the view.
        if (view != null) {
            model.setData(intent);
        }
    }

    @Override
    public void showToast(int msg) {
        if (view != null) {
            view.showToast(msg);
        }
    }

    @Override
    public void finishActivity() {
        if (view != null) {
            view.finishActivity();
        }
    }

    @Override
    public void showContacts(boolean show) {
        if (view != null) {
            view.showContacts(show);
        }
    }

    @Override
    public void showContactsAnimate() {
        if (view != null) {
            view.showContactsAnimate();
        }
    }

    @Override
    public void createConversation(long threadId, Address address, int distributionType,
                                   Uri attachment) {
        if (view != null) {
            view.createConversation(threadId, address, distributionType, attachment);
        }
    }

    @Override
    public void onBackPressed() {
        if (view != null) {
            view.onBackPressed();
        }
    }

    @Override
    public void updateSelectionList(boolean isAdd, Recipient recipient) {
        if (view != null) {
            // The model updates its list and then calls showRecipients, which hands the list to
            // the view.
            model.updateRecipientsSelectionList(isAdd, recipient);
        }
    }

    @Override
    public void showRecipients(List<Recipient> recipientList) {
        if (view != null) {
            view.showRecipients(recipientList);
        }
    }

    @Override
    public void showMediaPreview() {
        if (view != null) {
            // The model answers by calling initMediaPreview with its current URI list.
            model.showMediaPreview();
        }
    }

    @Override
    public void setMedia(Uri uriStreamExtra, AttachmentManager.MediaType mediaType) {
        if (view != null) {
            view.setMedia(uriStreamExtra, mediaType);
        }
    }

    @Override
    public void initMediaPreview(ArrayList<Uri> uris) {

        if (view != null) {
            view.initMediaPreview(uris);
        }
    }

    @Override
    public void handleShowPreviewOrSend() {
        if (view != null) {
            // The model opens the preview when it holds stream URIs and otherwise sends at once.
            model.handleShowPreviewOrSend();
        }
    }

    @Override
    public void showAlertDialogShareInfo() {
        if (view != null) {
            view.showAlertDialogShareInfo();
        }
    }

    @Override
    public void initConversation(Recipient recipient) {
        if (view != null) {
            view.initConversation(recipient);
        }
    }

    @Override
    public void setMessageToSend(String comment) {
        if (view != null) {
            model.setMessageToSend(comment);
        }
    }

    @Override
    public void attempSendMessage(List<Uri> uriList) {
        if (view != null) {
            model.attempSendMessage(uriList);
        }
    }

    @Override
    public void stopAsyncs() {
        if (view != null) {
            model.stopAsyncs();
        }
    }

    @Override
    public void setMultipleData(Intent intent) {
        if (view != null) {
            model.setMultipleData(intent);
        }
    }

    @Override
    public void initSendMediaWorker(Recipient recipient, boolean isInitComunication,
                                    long messageId, long expiresIn) {
        if (view != null) {
            view.initSendMediaWorker(recipient, isInitComunication, messageId, expiresIn);
        }
    }

    @Override
    public void initGroupSendWorker(Recipient recipient, long messageId, Object o) {
        if (view != null) {
            view.initGroupSendWorker(recipient, messageId);
        }
    }

    /**
     * The model shares the captured uri, with the destination of the intent it already holds.
     */
    @Override
    public void setDataFromCamera(Uri uri) {
        if (view != null){
            model.setDataFromCamera(uri);
        }
    }

}
