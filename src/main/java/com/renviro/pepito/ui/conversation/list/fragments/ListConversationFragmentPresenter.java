/*
 * Turns context-menu choices on a conversation into View dialogs, activity launches or Model
 * calls, and relays Model callbacks back to the View. It creates its own Model, passing itself so
 * the Model can call back. The selected ConversationListItem must be set with
 * setCurrentConversationListItem before a menu choice or a confirmed action, because those calls
 * dereference it directly. All methods except the menu handler and the item setter do nothing, or
 * return false, when the view is null.
 */
package com.renviro.pepito.ui.conversation.list.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.renviro.pepito.R;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.conversation.list.adapter.item.ConversationListItem;
import com.renviro.pepito.ui.groups.GroupCreateActivity;
import com.renviro.pepito.ui.recipient.RecipientPreferenceActivity;

public class ListConversationFragmentPresenter implements IContractListConversationFragment.Presenter {
    private IContractListConversationFragment.View view;
    private IContractListConversationFragment.Model model;
    private ConversationListItem conversationListItem;
    private Context mContext;

    public ListConversationFragmentPresenter(IContractListConversationFragment.View view, Context context) {
        this.view = view;
        this.model = new ListConversationFragmentModel(this, context);
        this.mContext = context;
    }

    @Override
    public boolean onContextItemSelected(int itemId) {
        switch (itemId) {
            case R.id.ConversationListFragment_menu_delete_chat: {
                view.showDialogConfirmDeleteChat();
                break;
            }
            case R.id.ConversationListFragment_menu_notificar: {
                // Casts the view to a support Fragment to reach its activity, so the View
                // implementation must be a Fragment.
                Intent intentRecipient = new Intent(((Fragment) view).getActivity(), RecipientPreferenceActivity.class);
                intentRecipient.putExtra("recipient_address", conversationListItem.getRecipient().getAddress());
                view.initActivity(intentRecipient);
                break;
            }
            // Flips the thread's flag: 1 becomes 0 and any other value becomes 1. It is written on
            // the main thread before the reload; add_favorite below does the same through the
            // Model.
            case R.id.ConversationListFragment_menu_preferential: {
                DatabaseFactory.getThreadDatabase(mContext)
                        .setPrefential(conversationListItem.getThreadId(),
                                (conversationListItem.getPreferential() == 1 ? 0 : 1));
                view.restartLoader();

                break;
            }
            case R.id.ConversationListFragment_menu_clean_chat: {
                view.showDialogConfirmClean();
                break;
            }
            // Opens the same confirmation as delete_chat; clean_for_all likewise matches
            // clean_chat.
            case R.id.ConversationListFragment_menu_delete_for_all: {
                view.showDialogConfirmDeleteChat();
                break;
            }
            case R.id.ConversationListFragment_menu_clean_for_all: {
                view.showDialogConfirmClean();
                break;
            }
            case R.id.ConversationListFragment_menu_edit_group: {
                Intent intent = new Intent(((Fragment) view).getActivity(), GroupCreateActivity.class);
                intent.putExtra("group_recipient", this.conversationListItem.getRecipient().getAddress());
                // The launch carries the group address and request code 6.
                view.initActivityForResult(intent, 6);
                break;
            }
            case R.id.ConversationListFragment_menu_leave_group: {
                // Only this entry checks for a missing recipient. It confirms with a dialog rather
                // than leaving at once; leaveGroup does the work.
                if (conversationListItem.getRecipient() == null) {
                    view.showToast(R.string.ConversationActivity_invalid_recipient);
                } else {
                    view.showDialogConfirmLeaveGroup();
                }
                break;
            }
            case R.id.ConversationListFragment_menu_mute_notifications: {
                // Unmuting clears the in-memory mute first, so the recipient reads as unmuted at
                // once, then the Model persists 0 in the background. Muting asks for a duration
                // instead.
                if (conversationListItem.getRecipient().isMuted()) {
                    conversationListItem.getRecipient().setMuted(0);
                    model.setMuted(conversationListItem.getRecipient());
                } else {
                    view.showMuteDialog(conversationListItem.getRecipient());
                }
                break;
            }
            case R.id.ConversationListFragment_menu_add_favorite: {
                int preferential = conversationListItem.getPreferential() == 1 ? 0 : 1;
                this.model.setPreferential(conversationListItem.getThreadId(), preferential);
                view.restartLoader();
                break;
            }
            case R.id.ConversationListFragment_menu_hide: {
                // The Model only picks the dialog texts here; nothing changes until setHideContact
                // is called.
                model.toggleHideContact(conversationListItem.getRecipient());
                break;
            }
            case R.id.ConversationListFragment_menu_group_members: {
                view.showGroupMembersDialog(this.conversationListItem.getRecipient());
                break;
            }
        }

        // Returns false for every item, matched or not.
        return false;
    }

    @Override
    public void setCurrentConversationListItem(ConversationListItem conversationListItem) {
        this.conversationListItem = conversationListItem;
    }

    @Override
    public void leaveGroup() {
        if (view != null) {
            this.model.leaveGroup(this.conversationListItem);
        }
    }

    @Override
    public void prepareProgressDialogLeaveGroup() {
        if (view != null) {
            // Leaving a group shows the same deleting texts as deleting a conversation, because
            // the Model deletes the thread afterwards.
            view.prepareProgressDialog(mContext.getString(R.string.ConversationListFragment_deleting)
                    , mContext.getString(R.string.ConversationListFragment_deleting_selected_conversations));
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (view != null) {
            view.dismissProgressDialog();
        }
    }

    @Override
    public void restarLoader() {
        if (view != null) {
            view.restartLoader();
        }
    }

    @Override
    public void deleteConversation() {
        if (view != null) {
            model.deleteConversation(this.conversationListItem.getThreadId());
        }
    }

    @Override
    public void prepareProgressDialogDeleteConversation() {
        if (view != null) {
            view.prepareProgressDialog(mContext.getString(R.string.ConversationListFragment_deleting)
                    , mContext.getString(R.string.ConversationListFragment_deleting_selected_conversations));
        }
    }

    @Override
    public void clearConversation() {
        if (view != null) {
            this.model.clearConversation(this.conversationListItem.getThreadId());
        }
    }

    @Override
    public void prepareProgressDialogCleanHistory() {
        if (view != null) {
            // Same title as the delete dialogs but a different message, for clearing a thread's
            // history.
            view.prepareProgressDialog(mContext.getString(R.string.ConversationListFragment_deleting)
                    , mContext.getString(R.string.trimmer__deleting_old_messages));
        }
    }

    @Override
    public void showToast(int message) {
        if (view != null) {
            view.showToast(message);
        }
    }

    @Override
    public void showConfirmDialogToogleHideContact(Recipient recipient, int title, int message, int posButton, RecipientDatabase.ContactState contactState) {
        if (view != null) {
            view.showConfirmDialogToogleHideContact(recipient, title, message, posButton, contactState);
        }
    }

    @Override
    public void setHideContact(Recipient recipient, RecipientDatabase.ContactState contactState) {
        if (view != null) {
            model.setHideContact(recipient, contactState);
        }
    }

    @Override
    public void setMuteUntil(Recipient recipient, long time) {
        if (view != null) {
            // The in-memory recipient is updated before the background write, so it reads as muted
            // immediately.
            recipient.setMuted(time);
            model.setMuteUntil(recipient, time);
        }
    }

    @Override
    public boolean isAdminGroup() {
        if (view != null) {
            // Both group queries read the stored item, so it must be set first.
            return model.isAdminGroup(conversationListItem);
        } else {
            return false;
        }
    }

    @Override
    public boolean isActiveGroup() {
        if (view != null) {
            return model.isActiveGroup(conversationListItem);
        } else {
            return false;
        }
    }
}
