/*
 * Lists one thread's messages from a Loader cursor. newInstance puts the address and thread id in
 * the arguments. onActivityCreated reads them back, builds the presenter and starts loader 0,
 * whose ConversationLoader is made with the current limit. Each loaded cursor goes to the
 * presenter, and the cursor set through changeCursor is the one MessageAdapter binds rows from.
 * reload restarts the loader, so a changed limit or a new message shows only through a new cursor.
 */
package com.renviro.pepito.ui.conversation.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.MmsDatabase;
import com.renviro.pepito.database.loaders.ConversationLoader;
import com.renviro.pepito.recipients.Recipient;

/**
 * A thread's messages, newest at the bottom: at most PARTIAL_CONVERSATION_LIMIT rows until the
 * footer asks for all.
 */
public class ConversationFragment extends Fragment implements IContractConversationFragment.View,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ConversationFragment.class.getSimpleName();

    private IContractConversationFragment.Presenter presenter;

    private long threadId;
    /**
     * Read by every onCreateLoader; the footer sets it to 0, and it stays 0 for the life of the
     * fragment.
     */
    private long limit = ConversationFragmentModel.PARTIAL_CONVERSATION_LIMIT;
    private RecyclerView recyclerView;
    private View footer;
    /**
     * Holds no data of its own: changeCursor sets its cursor, and each bind reads from that
     * cursor.
     */
    private final MessageAdapter adapter = new MessageAdapter();

    public static ConversationFragment newInstance(Address address, long threadId) {
        Bundle args = new Bundle();
        // Kept in the arguments so that a recreated fragment reads the same thread.
        args.putParcelable("address", address);
        args.putLong("thread_id", threadId);
        ConversationFragment fragment = new ConversationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        recyclerView = view.findViewById(R.id.conversationFragment_list);
        // reverseLayout true draws position 0 at the bottom; with rows coming newest first, the
        // newest message sits lowest.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true));
        recyclerView.setAdapter(adapter);
        footer = view.findViewById(R.id.conversationFragment_footer);
        footer.setOnClickListener(v -> {
            // The reload is needed because changing limit alone does not touch the loader already
            // running.
            limit = 0;
            reload();
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        threadId = getArguments().getLong("thread_id");
        Address address = getArguments().getParcelable("address");
        // The presenter is built before initLoader, because onLoadFinished hands every cursor to
        // it.
        presenter = new ConversationFragmentPresenter(this, getActivity());
        presenter.setDataForConversation(Recipient.from(getActivity(), address, false), threadId, -1, -1);
        getLoaderManager().initLoader(0, null, this);
    }

    public void reload() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Called through initLoader and restartLoader, so each new loader takes threadId and the
        // limit as they stand at that moment.
        return new ConversationLoader(getActivity(), threadId, limit);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        presenter.setCursorConversation(loader, cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        presenter.changeCursor(null);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        adapter.cursor = cursor;
        // The whole list is redrawn, since the new cursor may differ in any row.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setCursorConversation(Cursor conversation) {
        changeCursor(conversation);
    }

    @Override
    public void showFooterView() {
        footer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFooterView() {
        footer.setVisibility(View.GONE);
    }

    /** Scrolls to the oldest message sent after lastSeen (rows come newest first). */
    @Override
    public void setLastSeen(long lastSeen) {
        Cursor cursor = adapter.cursor;
        int position = -1;
        // Example: rows sent at 500, 400 and 300 with lastSeen 350 stop at row 2, leaving position
        // 1, the oldest of the two newer messages. With no newer message, position stays -1 and
        // the list does not move.
        while (cursor.moveToPosition(position + 1)
                && cursor.getLong(cursor.getColumnIndexOrThrow(MmsDatabase.DATE_SENT)) > lastSeen) {
            position++;
        }
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    private static class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Cursor cursor;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // All rows share the one cursor, so it is moved to the row before each read.
            cursor.moveToPosition(position);
            ((TextView) holder.itemView).setText(DatabaseFactory.getMmsDatabase(holder.itemView.getContext()).getDisplayText(cursor));
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the first load and after a reset, so the list shows empty.
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
