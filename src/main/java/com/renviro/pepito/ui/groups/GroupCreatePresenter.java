/*
 * Relays calls between the group-creation view and a GroupCreateModel built in the constructor.
 * The model receives this presenter, so its background tasks report back here. Requests go on to
 * the model and results go on to the view, each only while the view reference is non-null. For
 * both save results, prepareUiForFinishSaveGroup is called on the view before the result itself is
 * handed over.
 */
package com.renviro.pepito.ui.groups;

import android.content.Context;
import android.graphics.Bitmap;

import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.groups.data.GroupActionResult;
import com.renviro.pepito.ui.groups.data.GroupData;
import com.renviro.pepito.ui.groups.data.Result;

import java.util.List;
import java.util.Set;

import org.whispersystems.libsignal.util.guava.Optional;

public class GroupCreatePresenter implements IContractGroupCreate.Presenter {

    //region Variables
    private static final String TAG = GroupCreatePresenter.class.getSimpleName();

    /**
     * Every method checks this reference for null before forwarding, in either direction.
     */
    private IContractGroupCreate.View view;
    private IContractGroupCreate.Model model;
    private Context mContext;
    //endregion

    public GroupCreatePresenter(IContractGroupCreate.View view, Context context) {

        // Built before the view is assigned; the model's constructor only stores its arguments, so
        // nothing calls back during construction.
        this.model = new GroupCreateModel(this, context);
        this.view = view;
        this.mContext = context;
    }

    @Override
    public void getInfoExistingGroupByAddress(String toGroupString) {
        if (this.view != null) {
            model.getInfoExistingGroupByAddress(toGroupString);
        }
    }

    @Override
    public void showProgressDialog(int titleId, int contentId) {
        if (this.view != null) {
            view.showProgressDialog(titleId, contentId);
        }
    }

    @Override
    public void loadInfoGroup(Optional<GroupData> groupData) {
        if (this.view != null) {
            view.loadInfoGroup(groupData);
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (this.view != null) {
            view.dismissProgressDialog();
        }
    }

    @Override
    public void createMmsGroupTask(Set<Recipient> recipients) {
        if (this.view != null) {
            this.model.createMmsGroupTask(recipients);
        }
    }

    @Override
    public void handleOpenConversation(GroupActionResult groupActionResult) {
        if (this.view != null) {
            view.handleOpenConversation(groupActionResult);
        }
    }

    /**
     * When failIfNotPush is true, unregistered recipients are rejected.
     */
    @Override
    public void addMembers(List<Recipient> listRecipients, boolean failIfNotPush) {
        if (this.view != null) {
            model.addMembers(listRecipients, failIfNotPush);
        }
    }

    @Override
    public void addMembersToList(List<Result> results) {
        if (this.view != null) {
            view.addMembersToList(results);
        }
    }

    @Override
    public void createSignalGroup(Bitmap avatarBmp,
                                  String groupName,
                                  Set<Recipient> recipients,
                                  Set<Recipient> admins) {

        if (this.view != null) {
            model.createSignalGroup(avatarBmp, groupName, recipients, admins);
        }
    }

    @Override
    public void prepareUiForSaveGroup() {
        if (this.view != null) {
            view.prepareUiForSaveGroup();
        }
    }

    @Override
    public void handleResultInCreateSignalGroup(Optional<GroupActionResult> groupActionResultOptional) {
        if (this.view != null) {
            // The finish-save preparation runs first so the UI is reset before the view handles
            // the create result, whether present or absent.
            view.prepareUiForFinishSaveGroup();
            view.handleResultInCreateSignalGroup(groupActionResultOptional);
        }
    }

    @Override
    public void updateSignalGroup(String id,
                                  Bitmap avatarBmp,
                                  String groupName,
                                  Set<Recipient> recipients,
                                  Set<Recipient> admins) {
        if (this.view != null) {
            model.updateSignalGroup(id, avatarBmp, groupName, recipients, admins);
        }
    }

    @Override
    public void handleResultInUpdateSignalGroup(Optional<GroupActionResult> groupActionResultOptional) {
        if (this.view != null) {
            // Same ordering as the create path: reset the UI, then deliver the update result.
            view.prepareUiForFinishSaveGroup();
            view.handleResultInUpdateSignalGroup(groupActionResultOptional);
        }
    }

    @Override
    public void stopAsyncs() {
        // Cancellation is forwarded under the same view check as every other call.
        if (this.view != null) {
            model.stopAsyncs();
        }
    }
}
