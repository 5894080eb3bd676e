/*
 * Defines the contract between the conversation fragment's view, presenter and model. The
 * presenter receives cursors and conversation parameters and pushes cursor, footer visibility and
 * last-seen updates to the view. The model only takes the same conversation parameters.
 */
package com.renviro.pepito.ui.conversation.fragment;

import android.database.Cursor;
import android.support.v4.content.Loader;

import com.renviro.pepito.recipients.Recipient;

public interface IContractConversationFragment {

    interface View {

        void changeCursor(Cursor cursor);

        void showFooterView();

        void hideFooterView();

        void setLastSeen(long lastSeen);

        void setCursorConversation(Cursor conversation);

    }

    interface Presenter {

        void changeCursor(Cursor cursor);

        /**
         * The shown presenter casts the loader to ConversationLoader to read its limit flag and
         * last-seen value.
         */
        void setCursorConversation(Loader<Cursor> loader, Cursor cursor);

        void updateThreadId(long threadId);

        void setDataForConversation(Recipient recipient, long threadId, long lastSeen, int startingPosition);

    }

    interface Model {

        void setDataForConversation(Recipient recipient, long threadId, long lastSeen, int startingPosition);

    }
}
