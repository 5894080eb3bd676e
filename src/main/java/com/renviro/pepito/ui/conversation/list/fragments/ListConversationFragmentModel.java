/*
 * Carries out conversation-list actions against the local thread, group and recipient databases,
 * and reports progress and results to the presenter given at construction. Deletions and history
 * clears run in AsyncTasks. Their onPreExecute opens a progress dialog through the presenter, and
 * their onPostExecute dismisses it and then reloads the list or shows a toast. Mute changes are
 * written in background tasks with no callback. Preference, hide and group queries run on the
 * calling thread. Leaving a group sends a quit message, then removes the local member and deletes
 * the thread.
 */
package com.renviro.pepito.ui.conversation.list.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.GroupDatabase;
import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.mms.OutgoingGroupMediaMessage;
import com.renviro.pepito.notifications.MessageNotifier;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.sms.MessageSender;
import com.renviro.pepito.ui.conversation.list.adapter.item.ConversationListItem;
import com.renviro.pepito.util.GroupUtil;
import com.renviro.pepito.util.TextSecurePreferences;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.whispersystems.libsignal.util.guava.Optional;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.GroupContext;

public class ListConversationFragmentModel implements IContractListConversationFragment.Model {

    private final static String TAG = ListConversationFragmentModel.class.getSimpleName();
    private IContractListConversationFragment.Presenter presenter;
    private Context mContext;

    public ListConversationFragmentModel(IContractListConversationFragment.Presenter presenter, Context context) {
        this.presenter = presenter;
        this.mContext = context;
    }

    @Override
    public void setPreferential(long id, int preferential) {
        // Writes on the calling thread and does not reload; the presenter restarts the loader
        // itself after calling this.
        DatabaseFactory.getThreadDatabase(mContext)
                .setPrefential(id, preferential);
    }

    @Override
    public void leaveGroup(ConversationListItem conversationListItem) {
        try {
            // The group's address serialized as a group string; the same string keys the group
            // table for setActive and remove below.
            String groupId = conversationListItem.getRecipient().getAddress().toGroupString();
            // The group is marked inactive before anything else in the block, so an IOException
            // raised later skips the send, the member removal and the thread deletion, but the
            // group stays inactive.
            DatabaseFactory.getGroupDatabase(mContext).setActive(groupId, false);
            // Builds a QUIT group context carrying the decoded id bytes.
            GroupContext context = GroupContext.newBuilder()
                    .setId(ByteString.copyFrom(GroupUtil.getDecodedId(groupId)))
                    .setType(GroupContext.Type.QUIT)
                    .build();

            // Wraps the context in a group message to the same recipient, timestamped now, with an
            // empty attachment list.
            OutgoingGroupMediaMessage outgoingMessage = new OutgoingGroupMediaMessage(conversationListItem.getRecipient(),
                    context, null, System.currentTimeMillis(), 0, null,
                    Collections.emptyList());
            MessageSender.send(mContext, outgoingMessage, conversationListItem.getThreadId(), false, null);
            // Runs after the send and removes this device's own number, read from preferences,
            // from the group's member list.
            DatabaseFactory.getGroupDatabase(mContext).remove(groupId, Address.fromSerialized(TextSecurePreferences.getLocalNumber(mContext)));
            // Thread deletion runs in the background and drives the leave-group progress dialog
            // and the list reload.
            this.asyncDeleteConversation(conversationListItem.getThreadId());
        } catch (IOException e) {
            Log.w(TAG, e);
            // On failure only a toast is shown; no progress dialog was opened, because the
            // deletion task was never reached.
            presenter.showToast(R.string.ConversationActivity_error_leaving_group);
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void deleteConversation(long threadId) {
        // AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground on a
        // worker thread. So the dialog opens before the delete starts, and the loader restarts
        // only after it ends.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                presenter.prepareProgressDialogDeleteConversation();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                DatabaseFactory.getThreadDatabase(mContext).deleteConversation(threadId);
                // Refreshes notifications once the thread's messages are gone.
                MessageNotifier.updateNotification(mContext);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                presenter.dismissProgressDialog();
                presenter.restarLoader();
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void clearConversation(long threadId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                presenter.prepareProgressDialogCleanHistory();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Unlike deleteConversation, this does not refresh notifications, and the callback
                // shows a toast instead of restarting the loader.
                DatabaseFactory.getThreadDatabase(mContext).clearHistory(threadId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                presenter.dismissProgressDialog();
                presenter.showToast(R.string.MessageRecord_conversation_history_cleared);
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void setMuted(Recipient recipient) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Writes a mute-until of 0, the same value the presenter sets on the in-memory
                // recipient when unmuting; no UI callback follows.
                DatabaseFactory.getRecipientDatabase(mContext).setMuted(recipient, 0);
                return null;
            }
        }.execute();
    }

    @Override
    public void toggleHideContact(Recipient recipient) {
        int title, message, buttonLabel;
        // The hide state is derived from the recipient's blocked value through
        // ContactState.fromId.
        RecipientDatabase.ContactState contactState = RecipientDatabase.ContactState.fromId(recipient.isBlocked());

        // A HIDDEN contact gets the un-hide title, message and remove button label; any other
        // state gets the hide variants. The same test is repeated for each of the three resources.
        if (contactState.equals(RecipientDatabase.ContactState.HIDDEN)) {
            title = R.plurals.ConversationListFragment_hidden_selected_contact_out;
        } else {
            title = R.plurals.ConversationListFragment_hidden_selected_contact;
        }

        if (contactState.equals(RecipientDatabase.ContactState.HIDDEN)) {
            message = R.plurals.ConversationListFragment_this_will_permanently_hidden_selected_contact_out;
        } else {
            message = R.plurals.ConversationListFragment_this_will_permanently_hidden_selected_contact;
        }

        if (contactState.equals(RecipientDatabase.ContactState.HIDDEN)) {
            buttonLabel = R.string.RecipientPreferenceActivity_remove;
        } else {
            buttonLabel = R.string.RecipientPreferenceActivity_unblockaddfordeleted;
        }

        // Passes the current state, not a target, so that setHideContact can flip it.
        presenter.showConfirmDialogToogleHideContact(recipient, title, message, buttonLabel, contactState);
    }

    @Override
    public void setHideContact(Recipient recipient, RecipientDatabase.ContactState contactState) {
        // A non-HIDDEN contact is unfavorited first, then set HIDDEN; for example, a NORMAL
        // favorite ends up HIDDEN and no longer a favorite. A HIDDEN contact goes back to NORMAL
        // without touching favorite.
        if (!contactState.equals(RecipientDatabase.ContactState.HIDDEN)) {
            if (recipient.isFavorite()) {
                DatabaseFactory.getRecipientDatabase(mContext).setFavorite(recipient, false);
            }
            DatabaseFactory.getRecipientDatabase(mContext).setBlocked(recipient, RecipientDatabase.ContactState.HIDDEN.getId());
        } else {
            DatabaseFactory.getRecipientDatabase(mContext).setBlocked(recipient, RecipientDatabase.ContactState.NORMAL.getId());
        }

        // The writes above are synchronous, so the reload sees the new state.
        presenter.restarLoader();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void setMuteUntil(Recipient recipient, long time) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // The time is stored as given; the presenter has already set it on the in-memory
                // recipient.
                DatabaseFactory.getRecipientDatabase(mContext).setMuted(recipient, time);
                return null;
            }
        }.execute();
    }

    @Override
    public boolean isAdminGroup(ConversationListItem conversationListItem) {
        // Looks up the group record by the item's address serialized as a group string.
        Optional<GroupDatabase.GroupRecord> groupRecordOptional = DatabaseFactory.getGroupDatabase(mContext)
                .getGroup(conversationListItem.getRecipient().getAddress().toGroupString());

        if (groupRecordOptional.isPresent()) {
            String myRecipientId = TextSecurePreferences.getLocalNumber(mContext);
            List<Address> admins = groupRecordOptional.get().getAdmins();

            // Returns true at the first admin whose serialized address equals the local number; no
            // record, or no match, gives false.
            for (Address member : admins) {
                if (myRecipientId.equals(member.serialize())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isActiveGroup(ConversationListItem conversationListItem) {
        // Items with no recipient, non-group items and groups with no stored record all count as
        // inactive.
        if (isGroupConversation(conversationListItem)) {
            Optional<GroupDatabase.GroupRecord> record = DatabaseFactory.getGroupDatabase(mContext).getGroup(conversationListItem.getRecipient().getAddress().toGroupString());
            return (record.isPresent() && record.get().isActive());
        } else {
            return false;
        }
    }

    private boolean isGroupConversation(ConversationListItem conversationListItem) {
        return conversationListItem.getRecipient() != null &&
                conversationListItem.getRecipient().isGroupRecipient();
    }

    /**
     * Same steps as deleteConversation, except the opening dialog comes from the leave-group
     * callback.
     */
    @SuppressLint("StaticFieldLeak")
    private void asyncDeleteConversation(long conversationListItemThreadId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                presenter.prepareProgressDialogLeaveGroup();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                DatabaseFactory.getThreadDatabase(mContext).deleteConversation(conversationListItemThreadId);
                MessageNotifier.updateNotification(mContext);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                presenter.dismissProgressDialog();
                presenter.restarLoader();
            }
        }.execute();
    }
}
