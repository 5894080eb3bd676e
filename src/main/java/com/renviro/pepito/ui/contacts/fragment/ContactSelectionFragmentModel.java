/*
 * Refreshes the contacts directory on a background AsyncTask and reports when it starts and ends
 * to the presenter. The presenter's pre-execute hook runs on the calling thread before the
 * background work begins. The post-execute hook receives true when the refresh finished, and false
 * when it threw an IOException, which is only logged.
 */
package com.renviro.pepito.ui.contacts.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.util.DirectoryHelper;

import java.io.IOException;

public class ContactSelectionFragmentModel implements IContractContactSelectionFragment.Model {
    private static final String TAG = ContactSelectionFragmentModel.class.getSimpleName();
    private IContractContactSelectionFragment.Presenter presenter;
    private AsyncTask<Void, Void, Boolean> asyncTaskContactsDirectory;
    private Context mContext;

    public ContactSelectionFragmentModel(IContractContactSelectionFragment.Presenter presenter,
                                         Context contex) {
        this.presenter = presenter;
        this.mContext = contex;
    }

    @Override
    public void refreshContactsDirectory() {

        asyncTaskContactsDirectory  = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                presenter.onPreExecuteAsynContactsDirectory();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Uses the application-wide context from ApplicationContext rather than the
                    // context given to the constructor.
                    DirectoryHelper.refreshDirectory(ApplicationContext.getContext(), false);
                    return true;
                } catch (IOException e) {
                    Log.w(TAG, e);
                }

                // Reached only through the catch block, so false always means the refresh threw an
                // IOException.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                presenter.onPostExecuteAsyncContactsDirectory(result);
            }
        }.execute();
    }
}
