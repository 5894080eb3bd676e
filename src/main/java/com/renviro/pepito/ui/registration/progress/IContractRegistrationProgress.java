/*
 * Contracts for the registration progress screen, split into presenter, model and view roles. The
 * view exposes dialogs, button enabling, a progress timer and per-state handlers. The presenter
 * repeats those dialog, button and timer calls and adds the registration steps. The model holds
 * the account, verification, voice call and timer operations, most of which take the number and
 * password explicitly.
 */
package com.renviro.pepito.ui.registration.progress;

import com.renviro.pepito.database.Address;
import com.renviro.pepito.ui.registration.progress.util.RegistrationState;

import org.whispersystems.libsignal.IdentityKeyPair;

public interface IContractRegistrationProgress {

    interface Presenter {

        /**
         * Takes an Address and a libsignal IdentityKeyPair, the same pair that
         * Model.registerUserData receives along with a fromCall flag.
         */
        void initRegistering(Address address, IdentityKeyPair identityKeyPair);

        /**
         * Takes only the code and flag, while Model.verifyCodeCall also needs the number and
         * password.
         */
        void verifyCodeCall(String code, boolean fromCall);

        void finishRegisterUserData();

        /**
         * Takes no arguments, unlike Model.requestCallVoice, which needs the number and password.
         */
        void requestCallVoice();

        void bindServiceWaySms();

        /**
         * Control de Dialogos
         */

        void showProgressDialogVerify();

        void dismissProgressDialogVerify();

        void showProgressDialogCall();

        void dismissProgressDialogCall();

        void enabledVerifyButton(boolean enable);

        void enabledCallButton(boolean enable);

        void showDialogNetwworkError();

        void showDialogCreateError();

        void showDialogVerificationError();

        void showDialogRegistrationError();

        void showDialogLimitExceededError();

        /**
         * Timer de Registro
         */

        void updateProgressTimer(Double value, int remainingTime, int verificationTimer);

        void handleVoiceRegistration();

        void handleVerificationTimeout();

        void shutdownService();

        void shutdownServiceBinding();

        void throwException();
    }

    interface Model {

        void registerUserData(boolean fromCall, Address address, IdentityKeyPair identityKeyPair);

        void handleCommonRegistration(String password, String number, boolean fromCall);

        void createAccountManager(String number, String password, String challengue);

        void initTimerForSms();

        void markAsVerifying(boolean fromSms);

        void markAsVerified(String number);

        void verifyCodeCall(String number, String password, String code, boolean fromCall);

        void requestCallVoice(String number, String password);

        void stopTimer();
    }

    interface View {

        void showProgressDialogVerify();

        void dismissProgressDialogVerify();

        void showProgressDialogCall();

        void dismissProgressDialogCall();

        void enabledVerifyButton(boolean enable);

        void enabledCallButton(boolean enable);

        void showDialogNetworkError();

        void showDialogCreateError();

        void showDialogVerificationError();

        void showDialogRegistrationError();

        void showDialogLimitExceededError();

        /**
         * Has the same parameters as Presenter.updateProgressTimer: a Double value and two int
         * times.
         */
        void updateProgressTimer(Double value, int remainingTime, int verificationTimer);

        void handleVerificationComplete();

        /**
         * This handler, handleVerificationTimeout and handleConnectivityError receive a
         * RegistrationState, while the handleState methods and handleVerificationComplete take
         * nothing.
         */
        void handleVerificationRequestedVoice(RegistrationState registrationState);

        void handleVerificationTimeout(RegistrationState registrationState);

        void handleStateGeneratingKeys();

        void handleStateGcmRegistering();

        void handleStateVerifying();

        void handleStateConnecting();

        void handleConnectivityError(RegistrationState registrationState);

        void showCodeFromSms(String code);

        void initServiceWaySms();
    }
}
