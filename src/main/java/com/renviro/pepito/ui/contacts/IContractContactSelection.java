package com.renviro.pepito.ui.contacts;

/**
 * Contracts for contact selection: the presenter drives the model and relays its completion
 * callbacks to the view.
 */
public interface IContractContactSelection {
    interface View {
        void clearToolbar();
        void resetQueryFilterInFragment();
    }

    interface Model {
        void refreshDirectory();
        void stopAsyncs();
    }

    interface Presenter {
        void clearToolbar();
        void resetQueryFilterInFragment();
        void refreshDirectory();
        void stopAsyncs();
    }
}
