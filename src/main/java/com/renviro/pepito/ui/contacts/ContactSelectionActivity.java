/*
 * Hosts ContactSelectionFragment and wires the action bar to it: a search field whose text becomes
 * the fragment's filter, a refresh item that asks the presenter to refresh the directory, and a
 * done item for multi-select. The fragment calls onContactsSelected directly for a single pick,
 * while done sends the fragment's current selection. Permission results are forwarded to
 * Permissions so pending requests run their actions, and the presenter's background work is
 * stopped on destroy.
 */
package com.renviro.pepito.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.permissions.Permissions;
import com.renviro.pepito.ui.contacts.fragment.ContactSelectionFragment;

import java.util.ArrayList;

/**
 * Picks contacts: extra "multi_select" (boolean) allows several; the result (RESULT_OK) holds the
 * picked ones as an ArrayList of Address under "addresses".
 */
public class ContactSelectionActivity extends PassphraseRequiredActionBarActivity implements IContractContactSelection.View {

    private static final String TAG = ContactSelectionActivity.class.getSimpleName();
    private IContractContactSelection.Presenter presenter;
    private ContactSelectionFragment fragment;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean ready) {
        setContentView(R.layout.contact_selection_activity);
        presenter = new ContactSelectionPresenter(this, this);
        // Looked up in the layout inflated just above, so setContentView must come first; the
        // search watcher and the menu handlers both use this reference.
        fragment = (ContactSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.contact_selection_fragment);

        // The search field is the action bar's view; what is typed filters the list.
        searchText = new EditText(this);
        searchText.setSingleLine();
        searchText.setHint(R.string.ContactSelectionActivity_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including clearToolbar's reset to empty text, and each run
                // restarts the fragment's load.
                fragment.setQueryFilter(s.toString());
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(searchText);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_selection, menu);
        // Done appears only with multi_select, because a single pick already finishes the activity
        // from the fragment's tap.
        menu.findItem(R.id.contact_selection_done).setVisible(getIntent().getBooleanExtra("multi_select", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.contact_selection_refresh:
                presenter.refreshDirectory();
                return true;
            case R.id.contact_selection_done:
                onContactsSelected(fragment.getSelectedAddresses());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the picked contacts to the caller.
     */
    public void onContactsSelected(ArrayList<Address> addresses) {
        // Pressing done with nothing selected returns an empty list.
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("addresses", addresses));
        finish();
    }

    @Override
    public void clearToolbar() {
        searchText.setText("");
    }

    @Override
    public void resetQueryFilterInFragment() {
        fragment.setQueryFilter("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The framework's own dispatch runs first, then Permissions removes its pending request
        // and runs the granted or denied action.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is only assigned in onCreate, hence the null check.
        if (presenter != null)
            presenter.stopAsyncs();
    }
}
