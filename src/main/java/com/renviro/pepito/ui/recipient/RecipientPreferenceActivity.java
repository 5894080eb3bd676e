/*
 * Shows one recipient's short name and a delete button. The button's click looks up the
 * recipient's thread id and hands it to the presenter, which is built with this activity as its
 * view. showProgressDialog, dismissProgressDialog and setResultActivity are the View callbacks
 * through which the presenter reports back.
 */
package com.renviro.pepito.ui.recipient;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.util.ViewUtil;

/**
 * A recipient's preferences (extra "recipient_address"): deleting its conversation ends with RESULT_OK.
 */
public class RecipientPreferenceActivity extends PassphraseRequiredActionBarActivity implements IContractRecipientPreference.View {

    private static final String TAG = RecipientPreferenceActivity.class.getSimpleName();

    private IContractRecipientPreference.Presenter presenter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean ready) {
        setContentView(R.layout.recipient_preference_activity);
        presenter = new RecipientPreferencePresenter(this, this);

        Address   address   = getIntent().getParcelableExtra("recipient_address");
        Recipient recipient = Recipient.from(this, address, true);
        ViewUtil.<TextView>findById(this, R.id.RecipientPreferenceActivity_name).setText(recipient.toShortString());
        // The thread id is looked up inside the listener, so it is read when the user taps, not
        // when the screen is created.
        findViewById(R.id.RecipientPreferenceActivity_delete).setOnClickListener(v -> presenter.deleteConversation(
                DatabaseFactory.getThreadDatabase(this).getThreadIdIfExistsFor(recipient)));
    }

    @Override
    public void showProgressDialog(int title, int body) {
        // The true argument makes the dialog indeterminate; the reference is kept so
        // dismissProgressDialog can close it.
        progressDialog = ProgressDialog.show(this, getString(title), getString(body), true);
    }

    @Override
    public void dismissProgressDialog() {
        // Null when showProgressDialog was never called, so a dismiss before any show does
        // nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void setResultActivity() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
