/*
 * Shows a fingerprint prompt dialog that starts scanning as soon as its content is created and
 * reports the outcome to a FingerprintDialogListener. Results arrive through a
 * FingerprintListener, whose callback animates the icon. A success plays a green bounce and calls
 * the listener when it finishes. A failure plays a red shake and then resets the icon. The
 * listener must be set before the dialog is shown, because onCreate may call it immediately when
 * the lock screen is not secure. Stopping the dialog or pressing cancel cancels the shared
 * CancellationSignal, which ends the scan.
 */
package com.renviro.pepito.fingerprint.widget;

import android.animation.Animator;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renviro.pepito.R;
import com.renviro.pepito.animation.AnimationCompleteListener;
import com.renviro.pepito.fingerprint.FingerprintListener;

public class FingerprintDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = FingerprintDialog.class.getSimpleName();

    private ImageView fingerprintImage;
    private TextView fingerprintText;
    private Button cancelFingerprint;

    private FingerprintManagerCompat fingerprintManager;
    /**
     * Replaced by a new signal for every authenticate call, and cancelling it ends the pending
     * scan.
     */
    private CancellationSignal fingerprintCancellationSignal;
    private FingerprintListener fingerprintListener;

    private boolean authenticated;
    private boolean failure;

    /**
     * Must be set before show(). If it is null when success is reported, the call throws.
     */
    private FingerprintDialogListener fingerprintDialogListener;

    public FingerprintDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fingerprint_dialog);
        // The views can be looked up only after setContentView has inflated the layout.
        initializeResources();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        // The cancel button is the only view given this click listener.
        switch (view.getId()) {
            case R.id.cancel_fingerprint:
                cancelFingerprintListener();
                break;
        }
    }

    private void initializeResources() {
        fingerprintImage = findViewById(R.id.fingerprintImage);
        cancelFingerprint = findViewById(R.id.cancel_fingerprint);
        fingerprintText = findViewById(R.id.fingerprintText);

        fingerprintText.setText(R.string.PassphrasePromptActivity_access_fingerprint);

        fingerprintManager = FingerprintManagerCompat.from(getContext());
        // Ensures a signal exists even if no scan ever starts. resumeScreenLock replaces it when a
        // scan does start.
        fingerprintCancellationSignal = new CancellationSignal();

        fingerprintListener = new FingerprintListener();

        fingerprintListener.setOnFingerprintAuthenticationCallback(new FingerprintListener.FingerprintAuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded() {
                fingerprintImage.setColorFilter(
                        getContext().getResources().getColor(R.color.green_500),
                        PorterDuff.Mode.SRC_IN);

                // Bounce-scales the icon to 110% over 500 ms. The dialog listener hears of the
                // success only when the animation ends, and the dialog itself stays open.
                fingerprintImage
                        .animate()
                        .setInterpolator(new BounceInterpolator())
                        .scaleX(1.1f)
                        .scaleY(1.1f)
                        .setDuration(500)
                        .setListener(new AnimationCompleteListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fingerprintDialogListener.onAuthenticationSucceeded();
                            }
                        })
                        .start();
            }

            @Override
            public void onAuthenticationFailed() {
                fingerprintImage.setImageResource(R.drawable.ic_close_white_48dp);
                fingerprintImage.setColorFilter(
                        getContext().getResources().getColor(R.color.red_500),
                        PorterDuff.Mode.SRC_IN);

                // Moves the icon from 0 to 30 px right in 50 ms. With 7 repeats it runs 8 times,
                // about 400 ms of shaking, before the listener restores the icon.
                TranslateAnimation shake = new TranslateAnimation(0, 30, 0, 0);
                shake.setDuration(50);
                shake.setRepeatCount(7);
                shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Puts back the default finger icon and tint so the next attempt starts
                        // from the normal look.
                        fingerprintImage.setImageResource(R.drawable.ic_finger_black);
                        fingerprintImage.setColorFilter(
                                getContext().getResources().getColor(R.color.signal_primary),
                                PorterDuff.Mode.SRC_IN);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                fingerprintImage.startAnimation(shake);
            }
        });

        cancelFingerprint.setOnClickListener(this);

        // Runs from onCreate, so scanning begins as soon as the dialog's views exist.
        resumeScreenLock();
    }

    private void resumeScreenLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        assert keyguardManager != null;

        // With no secure lock screen, success is reported immediately, with no scan and no
        // animation.
        if (!keyguardManager.isKeyguardSecure()) {
            Log.w(TAG, "Keyguard not secure...");
            this.fingerprintDialogListener.onAuthenticationSucceeded();
        } else if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            Log.w(TAG, "Listening for fingerprints...");
            // A new signal is made for each scan, because a signal stays cancelled once cancel()
            // has run on it.
            fingerprintCancellationSignal = new CancellationSignal();
            // No crypto object and flags of 0, so the scan only checks for a matching enrolled
            // finger.
            fingerprintManager.authenticate(null, 0, fingerprintCancellationSignal, this.fingerprintListener, null);
        }
    }

    private void pauseScreenLock() {
        if (fingerprintCancellationSignal != null)
            fingerprintCancellationSignal.cancel();
    }

    @Override
    protected void onStop() {
        // Ends the scan when the dialog stops. The resulting canceled error is ignored by
        // FingerprintListener, so no failure shake plays.
        pauseScreenLock();
        super.onStop();
    }

    private void cancelFingerprintListener() {
        // Ends the scan before cancel() dismisses the dialog. onStop then cancels the same signal
        // again, which has no further effect.
        pauseScreenLock();
        cancel();
    }

    public void setOnFingerprintDialogListener(FingerprintDialogListener fingerprintDialogListener) {
        this.fingerprintDialogListener = fingerprintDialogListener;
    }

    public interface FingerprintDialogListener {
        void onAuthenticationSucceeded();
        void onAuthenticationFailed();
    }
}
