/*
 * A presenter that creates its own ContactSelectionModel, with itself as the model's callback
 * target, and forwards the model's results to the view. A directory refresh starts only after both
 * contact read and write permissions are granted, and a denial does nothing. Every method returns
 * without acting when the view is null.
 */
package com.renviro.pepito.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.renviro.pepito.permissions.Permissions;

public class ContactSelectionPresenter implements IContractContactSelection.Presenter {
    private static final String TAG = ContactSelectionPresenter.class.getSimpleName();
    private IContractContactSelection.View view;
    private IContractContactSelection.Model model;
    private Context mContext;

    public ContactSelectionPresenter(IContractContactSelection.View view, Context context) {
        this.view = view;
        model = new ContactSelectionModel(this, context);
        this.mContext = context;
    }

    @Override
    public void refreshDirectory() {
        if (this.view != null) {
            // The stored context must be an Activity, or this cast throws ClassCastException
            // before any permission is requested.
            Permissions.with((Activity) mContext)
                    .request(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
                    .ifNecessary()
                    .onAllGranted(() ->  model.refreshDirectory())
                    .onAnyDenied(() -> {}).execute();
        }
    }

    @Override
    public void clearToolbar() {
        if (this.view != null)
            this.view.clearToolbar();
    }

    @Override
    public void resetQueryFilterInFragment() {
        if (this.view != null)
            this.view.resetQueryFilterInFragment();
    }

    @Override
    public void stopAsyncs() {
        // Checks the view, not the model, before cancelling, because the constructor always sets
        // the model.
        if(this.view != null)
            this.model.stopAsyncs();
    }
}
