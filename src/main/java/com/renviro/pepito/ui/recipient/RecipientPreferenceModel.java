/*
 * Deletes a conversation off the main thread and reports back through the presenter. An AsyncTask
 * shows the dialog first, then deletes the thread and refreshes notifications in the background.
 * Afterwards it dismisses the dialog and sets the activity result.
 */
package com.renviro.pepito.ui.recipient;

import android.content.Context;
import android.os.AsyncTask;

import com.renviro.pepito.R;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.notifications.MessageNotifier;

public class RecipientPreferenceModel implements IContractRecipientPreference.Model {

    private static final String TAG = RecipientPreferenceModel.class.getSimpleName();

    private IContractRecipientPreference.Presenter presenter;
    private Context mContext;

    public RecipientPreferenceModel(IContractRecipientPreference.Presenter presenter, Context contex) {
        this.presenter = presenter;
        this.mContext = contex;
    }

    @Override
    public void deleteConversation(Long threadId) {

        new AsyncTask<Void, Void, Void>() {

            // AsyncTask runs this on the main thread before doInBackground, so the dialog is
            // already showing when deletion starts.
            @Override
            protected void onPreExecute() {
                presenter.showProgressDialog(R.string.ConversationListFragment_deleting, R.string.ConversationListFragment_deleting_selected_conversations);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                DatabaseFactory.getThreadDatabase(mContext).deleteConversation(threadId);
                MessageNotifier.updateNotification(mContext);

                return null;
            }

            // Runs on the main thread only after doInBackground has returned, so the result is set
            // once the deletion and notification refresh are done.
            @Override
            protected void onPostExecute(Void aVoid) {

                presenter.dismissProgressDialog();
                presenter.setResultActivity();

            }
        }.execute();
    }
}
