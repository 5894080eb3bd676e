/*
 * Model, view and presenter contracts for the contact selection fragment, declared as
 * package-private interfaces nested in a class; the presenter passes the model's refresh start and
 * result on to the view.
 */
package com.renviro.pepito.ui.contacts.fragment;

public class IContractContactSelectionFragment {
    interface Model
    {
        void refreshContactsDirectory();
    }

    interface View {
        void onPreExecuteAsynContactsDirectory();
        void onPostExecuteAsyncContactsDirectory(Boolean result);
        void resetLoader();
        void validateValueExtraRecents();
        void hideKeyBoard();
    }

    interface Presenter {
        void refreshContactsDirectory();
        void onPreExecuteAsynContactsDirectory();
        void onPostExecuteAsyncContactsDirectory(Boolean resut);
        void directRefreshContactsDirectory();
    }
}
