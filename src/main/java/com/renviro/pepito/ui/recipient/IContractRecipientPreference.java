/*
 * Model, presenter and view contracts for deleting a conversation by thread id, with progress
 * dialog calls whose title and body are int resource ids.
 */
package com.renviro.pepito.ui.recipient;

public interface IContractRecipientPreference {

    interface Model {

        void deleteConversation(Long threadId);
    }

    interface Presenter {

        void deleteConversation(Long threadId);

        void showProgressDialog(int title, int body);

        void dismissProgressDialog();

        void setResultActivity();
    }

    interface View {

        void showProgressDialog(int title, int body);

        void dismissProgressDialog();

        void setResultActivity();
    }
}
