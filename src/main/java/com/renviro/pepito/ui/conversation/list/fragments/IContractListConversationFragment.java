/*
 * Defines the three roles of the conversation-list screen and the calls between them. The View
 * shows dialogs, toasts and progress and starts activities. The Presenter takes menu selections,
 * keeps the selected list item and forwards the work. The Model changes the databases and sends
 * messages, then reports back through Presenter callbacks such as the progress-dialog, toast and
 * loader methods. Presenter and View both declare those methods because the Model calls into the
 * Presenter, which passes them on to the View.
 */
package com.renviro.pepito.ui.conversation.list.fragments;

import android.content.Intent;

import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.conversation.list.adapter.item.ConversationListItem;

public interface IContractListConversationFragment {

    interface View {

        void prepareProgressDialog(String title, String message);

        void showConfirmDialogToogleHideContact(Recipient recipient, int title, int message, int posButton,
                                                RecipientDatabase.ContactState contactState);

        void restartLoader();

        void dismissProgressDialog();

        void showToast(int message);

        void initActivity(Intent intent);

        void initActivityForResult(Intent intent, int code);

        void showDialogConfirmDeleteChat();

        void showDialogConfirmClean();

        void showDialogConfirmLeaveGroup();

        void showMuteDialog(Recipient recipient);

        void showGroupMembersDialog(Recipient recipient);
    }

    interface Presenter {
        void leaveGroup();

        /**
         * The item stored here is the one that every later no-argument Presenter call, such as
         * leaveGroup, deleteConversation or isAdminGroup, acts on.
         */
        void setCurrentConversationListItem(ConversationListItem conversationListItem);

        boolean onContextItemSelected(int itemId);

        void prepareProgressDialogLeaveGroup();

        void dismissProgressDialog();

        void restarLoader();

        void deleteConversation();

        void prepareProgressDialogDeleteConversation();

        void clearConversation();

        void prepareProgressDialogCleanHistory();

        void showToast(int message);

        void showConfirmDialogToogleHideContact(Recipient recipient, int title, int message,
                                                int posButton, RecipientDatabase.ContactState contactState);

        /**
         * Takes the recipient's current state rather than a target and switches it: any state
         * other than HIDDEN becomes HIDDEN, and HIDDEN becomes NORMAL.
         */
        void setHideContact(Recipient recipient, RecipientDatabase.ContactState contactState);

        void setMuteUntil(Recipient recipient, long time);

        boolean isAdminGroup();

        boolean isActiveGroup();

    }

    interface Model {
        void leaveGroup(ConversationListItem conversationListItem);

        void setPreferential(long id, int preferential);

        void deleteConversation(long threadId);

        void clearConversation(long threadId);

        void setMuted(Recipient recipient);

        void toggleHideContact(Recipient recipient);

        void setHideContact(Recipient recipient, RecipientDatabase.ContactState contactState);

        void setMuteUntil(Recipient recipient, long time);

        boolean isAdminGroup(ConversationListItem conversationListItem);

        boolean isActiveGroup(ConversationListItem conversationListItem);
    }
}
