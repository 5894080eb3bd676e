/*
 * Stores the conversation parameters handed down by the presenter: recipient, thread id, last-seen
 * value and starting position. It keeps references to the presenter and a context, but nothing in
 * this class reads the stored values back.
 */
package com.renviro.pepito.ui.conversation.fragment;

import android.content.Context;

import com.renviro.pepito.recipients.Recipient;

public class ConversationFragmentModel implements IContractConversationFragment.Model {

    private static final String TAG = ConversationFragmentModel.class.getSimpleName();
    private static final String KEY_LIMIT = "limit";

    /**
     * The presenter compares the loaded row count against this cap. A limited load returning at
     * least 500 rows shows the footer.
     */
    public static final int PARTIAL_CONVERSATION_LIMIT = 500;

    private IContractConversationFragment.Presenter presenter;

    private Context mContext;

    private Recipient recipient;
    private long threadId;
    private long lastSeen;
    private int startingPosition;

    public ConversationFragmentModel(IContractConversationFragment.Presenter presenter, Context contex) {
        this.presenter = presenter;
        this.mContext = contex;
    }

    @Override
    public void setDataForConversation(Recipient recipient, long threadId, long lastSeen, int startingPosition) {
        this.recipient = recipient;
        this.threadId = threadId;
        this.lastSeen = lastSeen;
        this.startingPosition = startingPosition;


    }
}
