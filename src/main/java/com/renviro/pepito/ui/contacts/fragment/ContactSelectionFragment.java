/*
 * Rebuilds the list on a background AsyncTask each time resetLoader runs. Recent conversation
 * addresses (with the recents extra) and then system contacts are merged by address, looked up as
 * recipients, filtered and turned into two-line labels. The list shown maps each row position back
 * to its address, while selected keeps picks across reloads and re-checks rows after each load.
 * Filter edits from the activity and a finished directory refresh both trigger a reload, and
 * swipe-to-refresh goes through the presenter, whose callbacks show and hide the spinner.
 */
package com.renviro.pepito.ui.contacts.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.RecipientDatabase.RegisteredState;
import com.renviro.pepito.database.ThreadDatabase;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.contacts.ContactSelectionActivity;
import com.renviro.pepito.util.DirectoryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists the system contacts' numbers with their names, marking those that use the app. A tap picks
 * one at once, or toggles it when the activity asks for several.
 */
public class ContactSelectionFragment extends Fragment implements IContractContactSelectionFragment.View,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private static final String TAG = ContactSelectionFragment.class.getSimpleName();
    private IContractContactSelectionFragment.Presenter presenter;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Index i holds the address of adapter row i; it is rebuilt together with the adapter in
     * onPostExecute, so a tap's position maps to the right address.
     */
    private final List<Address> shown = new ArrayList<>();
    /**
     * Kept in tap order and survives reloads, so a contact picked before filtering stays selected
     * while hidden.
     */
    private final Set<Address> selected = new LinkedHashSet<>();
    /**
     * Stored lower-cased; the empty string matches every entry.
     */
    private String queryFilter = "";
    private boolean multiSelect;
    private boolean recents;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipeRefresh = (SwipeRefreshLayout) inflater.inflate(R.layout.contact_selection_fragment, container, false);
        presenter = new ContactSelectionFragmentPresenter(this, getActivity());
        multiSelect = getActivity().getIntent().getBooleanExtra("multi_select", false);
        swipeRefresh.setOnRefreshListener(this);
        adapter = new ArrayAdapter<>(getActivity(), multiSelect ? android.R.layout.simple_list_item_multiple_choice
                                                                : android.R.layout.simple_list_item_1);
        listView = swipeRefresh.findViewById(R.id.contact_selection_list);
        listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The recents flag must be read before the first load, which captures its value.
        validateValueExtraRecents();
        resetLoader();
        return swipeRefresh;
    }

    @Override
    public void onRefresh() {
        presenter.refreshContactsDirectory();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        Address address = shown.get(position);
        // Single mode finishes the activity with the tapped address. Multi mode toggles: remove
        // returns false for an address that was not yet picked, which is then added.
        if (!multiSelect) {
            ((ContactSelectionActivity) getActivity()).onContactsSelected(new ArrayList<>(Collections.singletonList(address)));
        } else if (!selected.remove(address)) {
            selected.add(address);
        }
    }

    public ArrayList<Address> getSelectedAddresses() {
        // A copy, so the caller's list does not change with later taps.
        return new ArrayList<>(selected);
    }

    public void setQueryFilter(String queryFilter) {
        // Lower-cased here to match the lower-cased label text that resetLoader searches.
        this.queryFilter = queryFilter.toLowerCase();
        resetLoader();
    }

    @Override
    public void onPreExecuteAsynContactsDirectory() {
        hideKeyBoard();
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public void onPostExecuteAsyncContactsDirectory(Boolean result) {
        // The refresh can finish after the fragment has been detached, and there is then no
        // activity to update.
        if (getActivity() == null)
            return;
        swipeRefresh.setRefreshing(false);
        if (!result)
            Toast.makeText(getActivity(), R.string.ContactSelectionFragment_refresh_failed, Toast.LENGTH_SHORT).show();
        resetLoader();
    }

    /**
     * Reads the contacts (after the recent conversations when asked) on a background thread and
     * shows those whose name or number holds the filter.
     */
    @Override
    public void resetLoader() {
        final Context context = getActivity().getApplicationContext();
        // Captured on the UI thread because doInBackground runs elsewhere, and the fields may
        // change while it runs.
        final String filter = queryFilter;
        final String registeredMark = getString(R.string.ContactSelectionFragment_registered);
        final boolean withRecents = recents;
        new AsyncTask<Void, Void, Map<Address, String>>() {
            @Override
            protected Map<Address, String> doInBackground(Void... voids) {
                Map<Address, String> names = new LinkedHashMap<>();
                if (withRecents) {
                    try (Cursor cursor = DatabaseFactory.getThreadDatabase(context).getConversationList(false)) {
                        while (cursor.moveToNext())
                            names.put(Address.fromSerialized(cursor.getString(cursor.getColumnIndexOrThrow(ThreadDatabase.ADDRESS))), null);
                    }
                }
                for (Map.Entry<String, String> contact : DirectoryHelper.getSystemContacts(context).entrySet())
                    names.put(Address.fromSerialized(contact.getKey()), contact.getValue());
                Map<Address, String> contacts = new LinkedHashMap<>();
                for (Map.Entry<Address, String> entry : names.entrySet()) {
                    Recipient recipient = Recipient.from(context, entry.getKey(), false);
                    // Without a contact name, the recipient's short string is used, which is its
                    // stored name or else its serialized address.
                    String name = entry.getValue() != null ? entry.getValue() : recipient.toShortString();
                    // A case-insensitive substring match over the name and the address's string
                    // form together; an empty filter keeps every entry.
                    if (!(name + " " + entry.getKey()).toLowerCase().contains(filter))
                        continue;
                    boolean registered = recipient.getRegistered() == RegisteredState.REGISTERED;
                    // The label is the name, then the address on a second line, followed by the
                    // registered mark for registered users.
                    contacts.put(entry.getKey(), name + "\n" + entry.getKey() + (registered ? " · " + registeredMark : ""));
                }
                return contacts;
            }

            @Override
            protected void onPostExecute(Map<Address, String> contacts) {
                shown.clear();
                shown.addAll(contacts.keySet());
                adapter.clear();
                adapter.addAll(contacts.values());
                // Re-applies the checks from selected because the adapter rows were replaced; in
                // single mode the choice mode is none, so these calls change nothing.
                for (int i = 0; i < shown.size(); i++)
                    listView.setItemChecked(i, selected.contains(shown.get(i)));
            }
        }.execute();
    }

    /**
     * The "recents" extra lists the recent conversations' recipients ahead of the contacts.
     */
    @Override
    public void validateValueExtraRecents() {
        recents = getActivity().getIntent().getBooleanExtra("recents", false);
    }

    @Override
    public void hideKeyBoard() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }
}
