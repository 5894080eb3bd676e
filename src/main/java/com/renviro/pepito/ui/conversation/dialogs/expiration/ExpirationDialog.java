/*
 * Shows the disappearing-message times as a list inside an alert dialog, with the recipient's
 * current time marked. Each click writes the clicked time, in seconds, to the recipient database
 * at once, and the dialog stays open; the OK button only closes it.
 */
package com.renviro.pepito.ui.conversation.dialogs.expiration;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renviro.pepito.R;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.model.model.ExpirationMsgTime;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.conversation.dialogs.expiration.adapter.ExpirationTimeAdapter;
import com.renviro.pepito.ui.conversation.dialogs.expiration.adapter.ExpirationTimeItem;

import java.util.ArrayList;
import java.util.List;

/** The disappearing times; a click stores the chosen one as the recipient's expire time. */
public class ExpirationDialog {

    private static final String TAG = ExpirationDialog.class.getSimpleName();

    public static AlertDialog show(Context context, Recipient recipient) {
        // In seconds: off, 30 seconds, 5 minutes, one hour and one day.
        ExpirationMsgTime[] times = {
                new ExpirationMsgTime(0, R.drawable.ic_expiration_off),
                new ExpirationMsgTime(30, R.drawable.ic_expiration_seconds),
                new ExpirationMsgTime(300, R.drawable.ic_expiration_minutes),
                new ExpirationMsgTime(3600, R.drawable.ic_expiration_hour),
                new ExpirationMsgTime(86400, R.drawable.ic_expiration_day)};
        List<ExpirationTimeItem> items = new ArrayList<>();
        // items.size() before each add is the index that time gets, so selected ends on the
        // matching row. If the stored time is not in the list, say 600, it stays -1 and no row is
        // marked.
        int selected = -1;
        for (ExpirationMsgTime time : times) {
            if (time.getTimeSeconds() == recipient.getExpireMessages()) {
                selected = items.size();
            }
            items.add(new ExpirationTimeItem(ExpirationTimeAdapter.VIEW_TYPE_ITEM, time));
        }

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ExpirationTimeAdapter(items, context, selected, 0, (view, position) -> {
            // Skips a click on a row that is no longer bound to a position.
            if (position != RecyclerView.NO_POSITION) {
                DatabaseFactory.getRecipientDatabase(context).setExpireMessages(recipient,
                        items.get(position).getExpirationMsgTime().getTimeSeconds());
            }
        }));
        // A null listener on OK still closes the dialog; show() displays the dialog and returns
        // it.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.conversation_expirationTitle)
                .setView(recyclerView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
