/*
 * Adapts the support library's fingerprint authentication callback to a two-method
 * FingerprintAuthenticationCallback. Successes and failed matches are passed straight on, and
 * errors other than cancellation are turned into a failure. The target must be set through the
 * setter before results arrive. Any exception from the target is logged and swallowed, including
 * the NullPointerException thrown when no target is set.
 */
package com.renviro.pepito.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;

public class FingerprintListener
        extends FingerprintManagerCompat.AuthenticationCallback {

    private static final String TAG = FingerprintListener.class.getSimpleName();
    /**
     * Set only through the setter. While it is null, each forwarded result throws and the catch
     * blocks log it.
     */
    private FingerprintAuthenticationCallback fingerprintAuthenticationCallback;

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Log.w(TAG, "Authentication error: " + errMsgId + " " + errString);

        // A cancelled authentication is not reported as a failure
        if (!(errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED)) {
            // Any other error takes the same route as a failed match, so the target only ever sees
            // success or failure.
            onAuthenticationFailed();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        Log.w(TAG, "onAuthenticationSucceeded");
        try {
            // The catch keeps an exception from the target from propagating back out of this
            // callback.
            this.fingerprintAuthenticationCallback.onAuthenticationSucceeded();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onAuthenticationFailed() {
        Log.w(TAG, "onAuthenticatoinFailed()");
        try {
            this.fingerprintAuthenticationCallback.onAuthenticationFailed();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void setOnFingerprintAuthenticationCallback(FingerprintAuthenticationCallback fingerprintAuthenticationCallback) {
        this.fingerprintAuthenticationCallback = fingerprintAuthenticationCallback;
    }

    public interface FingerprintAuthenticationCallback {
        void onAuthenticationSucceeded();

        void onAuthenticationFailed();
    }
}
