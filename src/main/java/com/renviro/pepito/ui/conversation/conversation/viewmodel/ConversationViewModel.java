/*
 * Schedules background sending of messages through WorkManager. Each public method builds
 * constraints that require a connected network, packs the message id and an address into a Data
 * bundle, and enqueues a one-time request for a worker class. The media path always includes the
 * recipient's serialized address, while the group path includes a phone-string address only when
 * one is passed. The calls do not depend on each other, and the only state kept is the WorkManager
 * handle.
 */
package com.renviro.pepito.ui.conversation.conversation.viewmodel;

import android.arch.lifecycle.ViewModel;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renviro.pepito.database.Address;
import com.renviro.pepito.model.workers.GroupSendWorker;
import com.renviro.pepito.model.workers.SendMediaWorker;
import com.renviro.pepito.recipients.Recipient;

public class ConversationViewModel extends ViewModel {

    private WorkManager mWorkManager;

    /**
     * The no-argument getInstance returns the process-wide WorkManager singleton, so both send
     * methods enqueue into the same queue.
     */
    public ConversationViewModel() {
        mWorkManager = WorkManager.getInstance();
    }

    public void sendMediaMessage(Recipient recipient, long messageId) {
        // Network connectivity is the only gate. The battery and storage checks are explicitly
        // turned off, so low battery or low storage never delays a send.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresStorageNotLow(false)
                .build();

        OneTimeWorkRequest sendMediaWorkRequest =
                new OneTimeWorkRequest.Builder(SendMediaWorker.class)
                        .setConstraints(constraints)
                        .setInputData(createInputDataForSendMedia(recipient, messageId))
                        .build();

        // The request is enqueued and not observed, so the caller gets no result or failure signal
        // back from this method.
        mWorkManager.enqueue(sendMediaWorkRequest);
    }

    public void sendGroupMessage(Recipient recipient, long messageId, Address address) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresStorageNotLow(false)
                .build();

        OneTimeWorkRequest sendGroupWorkRequest =
                new OneTimeWorkRequest.Builder(GroupSendWorker.class)
                        .setConstraints(constraints)
                        .setInputData(createInputDataForGroup(recipient, messageId, address))
                        .build();

        mWorkManager.enqueue(sendGroupWorkRequest);
    }

    /**
     * Both builders use the same key names, so a worker reading "messageID" and "address" finds
     * them in either request.
     */
    private Data createInputDataForSendMedia(Recipient recipient, long messageId) {
        Data.Builder builder = new Data.Builder();
        builder.putLong("messageID", messageId);
        // The recipient and its address must be non-null, because they are dereferenced without a
        // check.
        builder.putString("address", recipient.getAddress().serialize());

        return builder.build();
    }

    private Data createInputDataForGroup(Recipient recipient, long messageId, Address address) {
        Data.Builder builder = new Data.Builder();
        builder.putLong("messageID", messageId);

        // A null address omits the "address" key entirely, leaving only the message id. The
        // recipient parameter is not read in this builder.
        if (address != null) {
            builder.putString("address", address.toPhoneString());
        }

        return builder.build();
    }
}
