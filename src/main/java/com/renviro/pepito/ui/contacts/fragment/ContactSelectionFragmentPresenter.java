/*
 * A presenter for the contact selection fragment that builds its own ContactSelectionFragmentModel
 * and relays the model's before-refresh and after-refresh callbacks to the view. Each method does
 * nothing while the view is null.
 */
package com.renviro.pepito.ui.contacts.fragment;

import android.content.Context;

public class ContactSelectionFragmentPresenter implements IContractContactSelectionFragment.Presenter {
    private static final String TAG = ContactSelectionFragmentPresenter.class.getSimpleName();
    private IContractContactSelectionFragment.View view;
    private IContractContactSelectionFragment.Model model;
    private Context mContext;

    public ContactSelectionFragmentPresenter(IContractContactSelectionFragment.View view, Context context)
    {
        this.view = view;
        // Passes itself so the model's task callbacks come back through this presenter.
        model = new ContactSelectionFragmentModel(this, context);
        this.mContext = context;
    }

    @Override
    public void refreshContactsDirectory() {
        if(this.view != null) {
            model.refreshContactsDirectory();
        }
    }

    @Override
    public void onPreExecuteAsynContactsDirectory() {
        if(this.view != null){
            this.view.onPreExecuteAsynContactsDirectory();
        }
    }

    @Override
    public void onPostExecuteAsyncContactsDirectory(Boolean result) {
        if(this.view != null)
            this.view.onPostExecuteAsyncContactsDirectory(result);
    }

    @Override
    public void directRefreshContactsDirectory() {
        if(this.view != null) {
            this.model.refreshContactsDirectory();
        }
    }
}
