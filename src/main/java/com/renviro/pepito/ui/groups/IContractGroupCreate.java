/*
 * Declares the three roles of the group-creation screen: Model does the data work, View shows
 * dialogs and results, and Presenter sits between them. Presenter repeats every Model request
 * method and every View callback except prepareUiForFinishSaveGroup. Requests therefore pass
 * through it to the Model, and results pass back through it to the View.
 */
package com.renviro.pepito.ui.groups;

import android.graphics.Bitmap;

import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.groups.data.GroupActionResult;
import com.renviro.pepito.ui.groups.data.GroupData;
import com.renviro.pepito.ui.groups.data.Result;

import java.util.List;
import java.util.Set;

import org.whispersystems.libsignal.util.guava.Optional;

public interface IContractGroupCreate {

    /**
     * All methods return void. Outcomes arrive later through the Presenter callbacks rather than
     * as return values.
     */
    interface Model {

        void getInfoExistingGroupByAddress(String toGroupString);

        void createMmsGroupTask(Set<Recipient> recipients);

        void addMembers(List<Recipient> listRecipients, boolean failIfNotPush);

        void createSignalGroup(Bitmap avatarBmp, String groupName, Set<Recipient> recipients, Set<Recipient> admins);

        void updateSignalGroup(String id, Bitmap avatarBmp, String groupName, Set<Recipient> recipients, Set<Recipient> admins);

        /**
         * Cancels whatever background work the Model has started; for the shown Model this also
         * suppresses the pending Presenter callbacks.
         */
        void stopAsyncs();
    }

    /**
     * Holds both the Model's request methods and the View's callbacks, so one object serves as the
     * Model's caller and as its callback target.
     */
    interface Presenter {
        void getInfoExistingGroupByAddress(String toGroupString);

        void showProgressDialog(int titleId, int contentId);

        /**
         * Receives the group details as an Optional; the shown Model calls it only when the group
         * record exists.
         */
        void loadInfoGroup(Optional<GroupData> accountGroupData);

        void dismissProgressDialog();

        void createMmsGroupTask(Set<Recipient> recipients);

        void handleOpenConversation(GroupActionResult groupActionResult);

        void addMembers(List<Recipient> listRecipients, boolean failIfNotPush);

        void addMembersToList(List<Result> resultList);

        void createSignalGroup(Bitmap avatarBmp, String groupName, Set<Recipient> recipients, Set<Recipient> admins);

        /**
         * Lets the View prepare for a save in place of a progress dialog, before the Signal group
         * is created.
         */
        void prepareUiForSaveGroup();

        void handleResultInCreateSignalGroup(Optional<GroupActionResult> groupActionResultOptional);

        void updateSignalGroup(String id, Bitmap avatarBmp, String groupName, Set<Recipient> recipients, Set<Recipient> admins);

        void handleResultInUpdateSignalGroup(Optional<GroupActionResult> groupActionResultOptional);

        void stopAsyncs();
    }

    /**
     * Purely passive: it exposes display callbacks only and has no method that starts work.
     */
    interface View {
        void showProgressDialog(int titleId, int contentId);

        void loadInfoGroup(Optional<GroupData> accountGroupData);

        void dismissProgressDialog();

        void handleOpenConversation(GroupActionResult groupActionResult);

        void addMembersToList(List<Result> resultList);

        void prepareUiForSaveGroup();

        void handleResultInCreateSignalGroup(Optional<GroupActionResult> groupActionResultOptional);

        void handleResultInUpdateSignalGroup(Optional<GroupActionResult> groupActionResultOptional);

        /**
         * The Presenter calls this just before delivering either save result, so it is the point
         * at which to undo what prepareUiForSaveGroup set up.
         */
        void prepareUiForFinishSaveGroup();
    }
}
