/*
 * Mediates between the conversation fragment view and its model. It creates its own model,
 * forwards conversation parameters to it, and relays loaded cursors to the view. When a loader
 * delivers a cursor, it shows the footer only if the load was limited and reached
 * PARTIAL_CONVERSATION_LIMIT rows. If no last-seen value was supplied, marked by -1, it adopts the
 * loader's value the first time. Every call to the view is skipped when the view is null.
 */
package com.renviro.pepito.ui.conversation.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.renviro.pepito.database.loaders.ConversationLoader;
import com.renviro.pepito.recipients.Recipient;

public class ConversationFragmentPresenter implements IContractConversationFragment.Presenter {

    private static final String TAG = ConversationFragmentPresenter.class.getSimpleName();

    private IContractConversationFragment.View view;

    private IContractConversationFragment.Model model;

    private Context mContext;

    private Recipient recipient;
    private long threadId;
    private long lastSeen;
    private int startingPosition;

    public ConversationFragmentPresenter(IContractConversationFragment.View view, Context context) {
        this.view = view;
        // The model is created here with this presenter passed in as its presenter.
        this.model = new ConversationFragmentModel(this, context);
        this.mContext = context;
    }

    @Override
    public void setDataForConversation(Recipient recipient, long threadId, long lastSeen, int startingPosition) {
        this.recipient = recipient;
        this.threadId = threadId;
        this.lastSeen = lastSeen;
        this.startingPosition = startingPosition;

        model.setDataForConversation(recipient, threadId, lastSeen, startingPosition);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        if (view != null)
            view.changeCursor(cursor);
    }

    @Override
    public void setCursorConversation(Loader<Cursor> loader, Cursor cursor) {

        if (view != null) {
            view.setCursorConversation(cursor);
            // The loader must be a ConversationLoader, otherwise this cast throws
            // ClassCastException.
            ConversationLoader conversationLoader = (ConversationLoader) loader;

            // Example: a limited load returning 500 rows shows the footer, while 499 rows or an
            // unlimited loader hides it. The cursor must be non-null.
            if (cursor.getCount() >= ConversationFragmentModel.PARTIAL_CONVERSATION_LIMIT
                    && conversationLoader.hasLimit()) {
                view.showFooterView();
            } else {
                view.hideFooterView();
            }

            // Once a real value is stored, later loads skip this block, so the view's last-seen
            // value is set at most once per conversation. A value passed in through
            // setDataForConversation other than -1 is never replaced.
            if (lastSeen == -1) {
                lastSeen = conversationLoader.getLastSeen();
                view.setLastSeen(conversationLoader.getLastSeen());
            }
        }
    }

    @Override
    public void updateThreadId(long threadId) {
        this.threadId = threadId;
    }
}
