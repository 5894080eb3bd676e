package com.renviro.pepito.model.workers;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.WorkerParameters;

import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.recipients.Recipient;

import java.util.LinkedList;
import java.util.List;

/**
 * Delivers one stored group message to every member but the local number, or only to "address"
 * when it is given, and marks it sent; failed when the server refuses any of them.
 */
public class GroupSendWorker extends SendMediaWorker {

    public GroupSendWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected List<String> getDestinations(String groupId) {
        String       only         = getInputData().getString("address");
        List<String> destinations = new LinkedList<>();
        for (Recipient member : DatabaseFactory.getGroupDatabase(getApplicationContext()).getGroupMembers(groupId, false)) {
            if (only == null || only.equals(member.getAddress().serialize())) {
                destinations.add(member.getAddress().serialize());
            }
        }
        return destinations;
    }
}
