/*
 * Handles the data work of the group-creation screen: loading an existing group, creating an MMS
 * or Signal group, updating a Signal group, and vetting recipients before they are added. Each
 * outcome goes back through the presenter passed to the constructor.
 * getInfoExistingGroupByAddress, createMmsGroupTask, createSignalGroup and updateSignalGroup each
 * start an AsyncTask. The task does database and GroupManager work on a background thread, then
 * calls the presenter from onPostExecute unless it was cancelled. Each task is kept in a field of
 * its own so stopAsyncs can cancel it. addMembers runs on the caller's thread and hands its
 * results to the presenter straight away.
 */
package com.renviro.pepito.ui.groups;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.GroupDatabase;
import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.groups.GroupManager;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.groups.data.GroupActionResult;
import com.renviro.pepito.ui.groups.data.GroupData;
import com.renviro.pepito.ui.groups.data.Result;
import com.renviro.pepito.util.BitmapUtil;
import com.renviro.pepito.util.TextSecurePreferences;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.whispersystems.libsignal.util.guava.Optional;
import org.whispersystems.signalservice.api.util.InvalidNumberException;

public class GroupCreateModel implements IContractGroupCreate.Model {

    //region Variables
    private static final String TAG = GroupCreateModel.class.getSimpleName();

    /**
     * Used for database access, string resources and the local number preference.
     */
    private Context mContext;
    /**
     * Receives every result; the task callbacks reach it from onPostExecute, which AsyncTask runs
     * on the main thread.
     */
    private IContractGroupCreate.Presenter presenter;

    /**
     * Each field is reassigned on every call, so it holds only the latest task of its kind, and
     * stopAsyncs cannot reach an earlier one.
     */
    private AsyncTask<String, Void, Optional<GroupData>> asyncTaskInfoGroup = null;
    private AsyncTask<Void, Void, GroupActionResult> asyncCreateMmsGroup = null;
    private AsyncTask<Void, Void, Optional<GroupActionResult>> asyncCreateSignalGroup = null;
    private AsyncTask<Void, Void, Optional<GroupActionResult>> asyncUpdateSignalGroup = null;
    //endregion

    public GroupCreateModel(IContractGroupCreate.Presenter presenter, Context contex) {
        this.presenter = presenter;
        this.mContext = contex;
    }

    @Override
    public void getInfoExistingGroupByAddress(String toGroupString) {
        // Executed with no arguments; doInBackground reads the captured toGroupString rather than
        // its strings parameter.
        asyncTaskInfoGroup = new AsyncTask<String, Void, Optional<GroupData>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                presenter.showProgressDialog(R.string.GroupCreateActivity_loading_group_details,
                        R.string.please_wait);
            }

            @Override
            protected Optional<GroupData> doInBackground(String... strings) {
                GroupDatabase db = DatabaseFactory.getGroupDatabase(mContext);
                List<Recipient> recipients = db.getGroupMembers(toGroupString, false);
                List<Recipient> admins = db.getGroupAdmins(toGroupString, true);

                Optional<GroupDatabase.GroupRecord> group = db.getGroup(toGroupString);

                // Copying into HashSets drops any duplicate entries the member and admin lists
                // hold.
                Set<Recipient> existingContacts = new HashSet<>(recipients.size());
                Set<Recipient> existingAdmins = new HashSet<>(admins.size());

                existingContacts.addAll(recipients);
                existingAdmins.addAll(admins);

                // The avatar is passed twice, once decoded to a Bitmap and once as its raw bytes;
                // with no stored group record the result is absent.
                return group.isPresent() ? Optional.of(new GroupData(toGroupString,
                        existingContacts,
                        existingAdmins,
                        BitmapUtil.fromByteArray(group.get().getAvatar()),
                        group.get().getAvatar(),
                        group.get().getTitle())) : Optional.absent();
            }

            @Override
            protected void onPostExecute(Optional<GroupData> groupData) {
                // For an absent result the dialog is still dismissed, but loadInfoGroup is never
                // called, so the view receives no group data.
                if (!this.isCancelled()) {
                    GroupCreateModel.this.presenter.dismissProgressDialog();
                    if (groupData.isPresent()) {
                        GroupCreateModel.this.presenter.loadInfoGroup(groupData);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void createMmsGroupTask(Set<Recipient> recipients) {
        asyncCreateMmsGroup = new AsyncTask<Void, Void, GroupActionResult>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                presenter.showProgressDialog(R.string.app_info_tittle,
                        R.string.app_info_tittle);
            }

            @Override
            protected GroupActionResult doInBackground(Void... voids) {
                List<Address> memberAddresses = new LinkedList<>();
                // The iteration order of the recipients set decides the order of the member
                // addresses.
                for (Recipient recipient : recipients) {
                    memberAddresses.add(recipient.getAddress());
                }

                // The returned group id is serialized into an Address to build the group
                // recipient, and that recipient's thread id identifies the conversation to open.
                String groupId = DatabaseFactory.getGroupDatabase(mContext).getOrCreateGroupForMembers(memberAddresses, new LinkedList<>(), true);

                Recipient groupRecipient = Recipient.from(mContext, Address.fromSerialized(groupId), true);

                long threadId = DatabaseFactory.getThreadDatabase(mContext).getThreadIdFor(groupRecipient, 2);

                return new GroupActionResult(groupRecipient, threadId);
            }

            @Override
            protected void onPostExecute(GroupActionResult groupActionResult) {
                super.onPostExecute(groupActionResult);
                if (!this.isCancelled()) {
                    GroupCreateModel.this.presenter.dismissProgressDialog();
                    GroupCreateModel.this.presenter.handleOpenConversation(groupActionResult);
                }
            }
        }.execute();
    }

    @Override
    public void addMembers(List<Recipient> listRecipients, boolean failIfNotPush) {

        List<Result> results = new LinkedList<>();

        for (Recipient recipient : listRecipients) {
            // Push capability is decided only by the resolved recipient's registered state being
            // REGISTERED.
            boolean isPush = recipient.resolve().getRegistered() == RecipientDatabase.RegisteredState.REGISTERED;
            // The push check runs before the self check. With failIfNotPush true, an unregistered
            // local number therefore gets the non-push message rather than the already-in-group
            // one.
            if (failIfNotPush && !isPush) {
                results.add(new Result(null, false, mContext.getString(R.string.GroupCreateActivity_cannot_add_non_push_to_existing_group, recipient.toShortString())));
            } else {
                // Compares the stored local number with the serialized address as plain strings.
                if (TextUtils.equals(TextSecurePreferences.getLocalNumber(mContext), recipient.getAddress().serialize())) {
                    results.add(new Result(null, false, mContext.getString(R.string.GroupCreateActivity_youre_already_in_the_group)));
                } else {
                    // An accepted Result carries the recipient and its push flag with no message.
                    // Rejections carry a null recipient, false and a message.
                    results.add(new Result(recipient, isPush, null));
                }
            }
        }

        // One Result per input recipient, in input order. An empty list yields an empty result
        // list, which is still delivered.
        this.presenter.addMembersToList(results);
    }

    @Override
    public void createSignalGroup(Bitmap avatarBmp,
                                  String groupName,
                                  Set<Recipient> recipients,
                                  Set<Recipient> admins) {
        asyncCreateSignalGroup = new AsyncTask<Void, Void, Optional<GroupActionResult>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The UI is prepared through prepareUiForSaveGroup instead of a progress dialog,
                // yet onPostExecute still dismisses the dialog.
                GroupCreateModel.this.presenter.prepareUiForSaveGroup();
            }

            @Override
            protected Optional<GroupActionResult> doInBackground(Void... voids) {
                // The result is always wrapped as present here, unlike the update path, which may
                // return absent.
                return Optional.of(GroupManager.createGroup(mContext,
                        recipients,
                        admins,
                        avatarBmp,
                        groupName,
                        false));
            }

            @Override
            protected void onPostExecute(Optional<GroupActionResult> groupActionResultOptional) {
                super.onPostExecute(groupActionResultOptional);
                if (!this.isCancelled()) {
                    GroupCreateModel.this.presenter.dismissProgressDialog();
                    GroupCreateModel.this.presenter.
                            handleResultInCreateSignalGroup(groupActionResultOptional);
                }
            }
        }.execute();
    }

    @Override
    public void updateSignalGroup(String id,
                                  Bitmap avatarBmp,
                                  String groupName,
                                  Set<Recipient> recipients,
                                  Set<Recipient> admins) {
        asyncUpdateSignalGroup = new AsyncTask<Void, Void, Optional<GroupActionResult>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Optional<GroupActionResult> doInBackground(Void... voids) {
                Optional<GroupActionResult> result;
                try {
                    GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(mContext);
                    // The removal list starts as all stored members. removeAll drops each one
                    // equal to an entry in recipients. Example: stored {A, B, C} and new {A, C, D}
                    // leaves {B}.
                    List<Recipient> membersToRemove = groupDatabase.getGroupMembers(id, false);
                    membersToRemove.removeAll(new LinkedList<>(recipients));
                    // Removals are sent before updateGroup, and only when at least one stored
                    // member is missing from the new set.
                    if (membersToRemove.size() > 0) {
                        GroupManager.deleteMemberGroup(
                                mContext,
                                id,
                                new LinkedHashSet<>(membersToRemove),
                                new LinkedHashSet<>(),
                                avatarBmp,
                                groupName);
                    }

                    result = Optional.of(GroupManager.updateGroup(
                            mContext, id, recipients, admins, avatarBmp, groupName));

                } catch (InvalidNumberException e) {
                    result = Optional.absent();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Optional<GroupActionResult> groupActionResultOptional) {
                super.onPostExecute(groupActionResultOptional);
                if (!this.isCancelled()) {
                    GroupCreateModel.this.presenter.dismissProgressDialog();
                    GroupCreateModel.this.presenter.handleResultInUpdateSignalGroup(groupActionResultOptional);
                }
            }
        }.execute();
    }

    @Override
    public void stopAsyncs() {
        // cancel(true) may interrupt a running doInBackground, and a cancelled task makes no
        // presenter calls. The null checks cover kinds never started.
        if (asyncTaskInfoGroup != null) {
            asyncTaskInfoGroup.cancel(true);
        }
        if (asyncCreateMmsGroup != null) {
            asyncCreateMmsGroup.cancel(true);
        }
        if (asyncCreateSignalGroup != null) {
            asyncCreateSignalGroup.cancel(true);
        }
        if (asyncUpdateSignalGroup != null) {
            asyncUpdateSignalGroup.cancel(true);
        }
    }
}
