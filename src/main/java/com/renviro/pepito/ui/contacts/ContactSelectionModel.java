/*
 * Refreshes the directory on a background AsyncTask. When the task ends without being cancelled,
 * it asks the presenter to clear the toolbar and reset the fragment's query filter. An IOException
 * from the refresh is only logged, so those presenter calls run whether or not the refresh
 * succeeded. stopAsyncs cancels the task most recently started, if there is one.
 */
package com.renviro.pepito.ui.contacts;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renviro.pepito.util.DirectoryHelper;

import java.io.IOException;

public class ContactSelectionModel implements IContractContactSelection.Model {

    private static final String TAG = ContactSelectionModel.class.getSimpleName();
    /**
     * Only the most recently started task is kept here, and stopAsyncs cancels only that one.
     */
    private AsyncTask<Context, Void, Void> taskRefreshDirectory;
    private IContractContactSelection.Presenter presenter;
    private Context mContext;

    public ContactSelectionModel(IContractContactSelection.Presenter presenter, Context contex) {
        this.presenter = presenter;
        this.mContext = contex;
    }

    @Override
    public void refreshDirectory() {

        taskRefreshDirectory = new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... contexts) {

                try {
                    // Uses the stored context rather than the varargs parameter, though execute is
                    // given that same context.
                    DirectoryHelper.refreshDirectory(mContext, false);
                } catch (IOException e) {
                    Log.w(TAG, e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(!isCancelled()) {
                    presenter.clearToolbar();
                    presenter.resetQueryFilterInFragment();
                }
            }
        };

        taskRefreshDirectory.execute(this.mContext);
    }

    @Override
    public void stopAsyncs() {
        // Null until refreshDirectory has run at least once.
        if(taskRefreshDirectory != null)
            taskRefreshDirectory.cancel(true);
    }
}
