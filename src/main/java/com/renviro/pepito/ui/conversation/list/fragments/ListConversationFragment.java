package com.renviro.pepito.ui.conversation.list.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.database.ThreadDatabase;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.conversation.conversation.ConversationActivity;
import com.renviro.pepito.ui.conversation.list.adapter.item.ConversationListItem;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The conversations (name or number, snippet); each row's view holds its ConversationListItem as
 * tag, and a long press opens that row's context menu.
 */
public class ListConversationFragment extends ListFragment
        implements IContractListConversationFragment.View, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ListConversationFragment.class.getSimpleName();
    private static final long[] MUTE_TIMES = {TimeUnit.HOURS.toMillis(1), TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(7)};

    IContractListConversationFragment.Presenter presenter;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ListConversationFragmentPresenter(this, getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ConversationListAdapter(getActivity()));
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        restartLoader();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ConversationListItem item   = (ConversationListItem) view.getTag();
        Cursor               cursor = (Cursor) getListAdapter().getItem(position);
        initActivity(ConversationActivity.createIntent(getActivity(), item.getRecipient().getAddress(), item.getThreadId(),
                cursor.getInt(cursor.getColumnIndexOrThrow(ThreadDatabase.TYPE))));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        ConversationListItem item = (ConversationListItem) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
        presenter.setCurrentConversationListItem(item);
        getActivity().getMenuInflater().inflate(R.menu.conversation_list_context, menu);

        boolean group = item.getRecipient().isGroupRecipient();
        menu.findItem(R.id.ConversationListFragment_menu_edit_group).setVisible(group && presenter.isAdminGroup());
        menu.findItem(R.id.ConversationListFragment_menu_leave_group).setVisible(group && presenter.isActiveGroup());
        menu.findItem(R.id.ConversationListFragment_menu_group_members).setVisible(group);
        menu.findItem(R.id.ConversationListFragment_menu_hide).setVisible(!group);
        if (item.getRecipient().isMuted()) {
            menu.findItem(R.id.ConversationListFragment_menu_mute_notifications).setTitle(R.string.ConversationListFragment_unmute);
        }
        if (item.getPreferential() == 1) {
            menu.findItem(R.id.ConversationListFragment_menu_preferential).setTitle(R.string.ConversationListFragment_unmark_preferential);
            menu.findItem(R.id.ConversationListFragment_menu_add_favorite).setTitle(R.string.ConversationListFragment_remove_favorite);
        }
        if (item.getRecipient().isBlocked() == RecipientDatabase.ContactState.HIDDEN.getId()) {
            menu.findItem(R.id.ConversationListFragment_menu_hide).setTitle(R.string.ConversationListFragment_show_contact);
        }
        menu.removeItem(R.id.ConversationListFragment_menu_delete_for_all);
        menu.removeItem(R.id.ConversationListFragment_menu_clean_for_all);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        presenter.onContextItemSelected(item.getItemId());
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6) {
            restartLoader();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ConversationListLoader(getActivity(), getActivity().getIntent().hasExtra("display_mode"));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ((CursorAdapter) getListAdapter()).changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) getListAdapter()).changeCursor(null);
    }

    @Override
    public void restartLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void prepareProgressDialog(String title, String message) {
        progressDialog = ProgressDialog.show(getActivity(), title, message, true);
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showToast(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void initActivity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void initActivityForResult(Intent intent, int code) {
        startActivityForResult(intent, code);
    }

    @Override
    public void showDialogConfirmDeleteChat() {
        showConfirmDialog(R.string.ConversationListFragment_confirm_delete, () -> presenter.deleteConversation());
    }

    @Override
    public void showDialogConfirmClean() {
        showConfirmDialog(R.string.ConversationListFragment_confirm_clean, () -> presenter.clearConversation());
    }

    @Override
    public void showDialogConfirmLeaveGroup() {
        showConfirmDialog(R.string.ConversationListFragment_confirm_leave_group, () -> presenter.leaveGroup());
    }

    @Override
    public void showConfirmDialogToogleHideContact(Recipient recipient, int title, int message, int posButton,
                                                   RecipientDatabase.ContactState contactState) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getQuantityString(title, 1))
                .setMessage(getResources().getQuantityString(message, 1))
                .setPositiveButton(posButton, (dialog, which) -> presenter.setHideContact(recipient, contactState))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showMuteDialog(Recipient recipient) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ConversationListFragment_mute_for)
                .setItems(R.array.ConversationListFragment_mute_durations, (dialog, which) ->
                        presenter.setMuteUntil(recipient, System.currentTimeMillis() + MUTE_TIMES[which]))
                .show();
    }

    @Override
    public void showGroupMembersDialog(Recipient recipient) {
        List<Recipient> members = DatabaseFactory.getGroupDatabase(getActivity())
                .getGroupMembers(recipient.getAddress().toGroupString(), true);
        String[] names = new String[members.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = members.get(i).toShortString();
        }
        new AlertDialog.Builder(getActivity()).setTitle(recipient.toShortString()).setItems(names, null).show();
    }

    private void showConfirmDialog(int title, Runnable onConfirm) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The list's cursor; the adapter closes it when the next one arrives. */
    private static class ConversationListLoader extends AsyncTaskLoader<Cursor> {

        private final boolean hidden;

        ConversationListLoader(Context context, boolean hidden) {
            super(context);
            this.hidden = hidden;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = DatabaseFactory.getThreadDatabase(getContext()).getConversationList(hidden);
            cursor.getCount();
            return cursor;
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }
    }

    private static class ConversationListAdapter extends CursorAdapter {

        ConversationListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return View.inflate(context, android.R.layout.simple_list_item_2, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Recipient recipient = Recipient.from(context, Address.fromSerialized(
                    cursor.getString(cursor.getColumnIndexOrThrow(ThreadDatabase.ADDRESS))), true);
            view.setTag(new ConversationListItem(recipient, cursor.getLong(cursor.getColumnIndexOrThrow(ThreadDatabase.ID)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(ThreadDatabase.PREFERENTIAL))));
            ((TextView) view.findViewById(android.R.id.text1)).setText(recipient.toShortString());
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    cursor.getString(cursor.getColumnIndexOrThrow(ThreadDatabase.SNIPPET)));
        }
    }
}
