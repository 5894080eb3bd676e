/*
 * Relays calls between the view and a model it builds itself, passing itself to the model so that
 * the model's callbacks come back through here. Each method does nothing while the view is null.
 */
package com.renviro.pepito.ui.recipient;

import android.content.Context;

public class RecipientPreferencePresenter implements IContractRecipientPreference.Presenter {

    private IContractRecipientPreference.View view;
    private IContractRecipientPreference.Model model;
    private Context mContext;

    public RecipientPreferencePresenter(IContractRecipientPreference.View view, Context context) {
        this.view = view;
        model = new RecipientPreferenceModel(this, context);
        this.mContext = context;
    }

    @Override
    public void deleteConversation(Long threadId) {
        // With no view the delete is never started, so no dialog or result callback follows.
        if (view != null) {
            model.deleteConversation(threadId);
        }
    }

    @Override
    public void showProgressDialog(int title, int body) {
        if (view != null) {
            view.showProgressDialog(title, body);
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (view != null) {
            view.dismissProgressDialog();
        }
    }

    @Override
    public void setResultActivity() {
        if (view != null) {
            view.setResultActivity();
        }
    }
}
