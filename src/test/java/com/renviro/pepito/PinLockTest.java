/*
 * Exercises PassphrasePromptActivity through its keypad. Each test first creates a master secret
 * with the passphrase "1234", and typeRightPin types those four digits. prompt builds the activity
 * from a given intent, so the extras a caller sets reach it. type clicks keypad buttons in order.
 * The tests cover a locked launch, the block after wrong attempts, display_mode and the
 * fingerprint dialog.
 */
package com.renviro.pepito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renviro.pepito.crypto.MasterSecretUtil;
import com.renviro.pepito.crypto.PassphraseUtilAbstract;
import com.renviro.pepito.util.TextSecurePreferences;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

public class PinLockTest extends PepitoTest {

    /**
     * Robolectric hands the intent to the activity, so extras such as display_mode or next_intent
     * are present when it is created.
     */
    private PassphrasePromptActivity prompt(Intent intent) {
        return Robolectric.buildActivity(PassphrasePromptActivity.class, intent).setup().get();
    }

    /**
     * Clicks each view id in the given order, one press per id, as a user pressing keys would.
     */
    private void type(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    /**
     * These keys must match the "1234" passed to generateMasterSecret, or the prompt treats the
     * attempt as wrong.
     */
    private void typeRightPin(Activity activity) {
        type(activity, R.id.la_number_1, R.id.la_number_2, R.id.la_number_3, R.id.la_number_4);
    }

    @Test
    public void lockedLaunchGoesToPinAndRightPinGoesOn() {
        MasterSecretUtil.generateMasterSecret(context, "1234");
        // A master secret plus screen lock makes the hidden contacts screen refuse to open without
        // the PIN.
        TextSecurePreferences.setScreenLockEnabled(context, true);

        Activity locked = Robolectric.buildActivity(HiddenContactsActivity.class).setup().get();
        // The locked screen must have started the prompt and finished itself. The prompt is then
        // built from that same intent, so whatever it carries about the next screen is used.
        Intent toPrompt = shadowOf(locked).getNextStartedActivity();
        assertEquals(PassphrasePromptActivity.class.getName(), toPrompt.getComponent().getClassName());
        assertTrue(locked.isFinishing());

        PassphrasePromptActivity activity = prompt(toPrompt);
        // With the right PIN the prompt goes on to HiddenContactsActivity and finishes.
        typeRightPin(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HiddenContactsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thirdWrongPinBlocksKeypadForTenSeconds() {
        MasterSecretUtil.generateMasterSecret(context, "1234");
        PassphrasePromptActivity activity = prompt(new Intent(context, PassphrasePromptActivity.class));
        TextView title = activity.findViewById(R.id.la_Title);

        // First wrong attempt: the title shows the invalid-passphrase text and the keypad stays
        // visible.
        type(activity, R.id.la_number_9, R.id.la_number_9, R.id.la_number_9, R.id.la_number_9);
        assertEquals(activity.getString(R.string.PassphrasePromptActivity_invalid_passphrase_exclamation), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_number).getVisibility());

        // Two more wrong attempts bring the count to the three checked below.
        for (int i = 0; i < 2; i++) {
            type(activity, R.id.la_number_5, R.id.la_number_6, R.id.la_number_7, R.id.la_number_8);
        }
        // Runs whatever is queued on the main looper, so the UI changes are in place before the
        // grid and title are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.grid_number).getVisibility());
        assertTrue(title.getText().toString().startsWith("Vuelve a intentarlo dentro de"));
        assertEquals(3, TextSecurePreferences.getLockScreenBlockAttempts(context));
        // The block ends about ten seconds after it was set, and the range allows up to two
        // seconds for the test's own running time. For example, a gap of 9950 ms passes and 7900
        // ms fails.
        long left = TextSecurePreferences.getLockScreenBlockAttemptsTime(context) - System.currentTimeMillis();
        assertTrue(left > 8000 && left <= 10000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void displayModeWithRightPinOpensHiddenContacts() {
        MasterSecretUtil.generateMasterSecret(context, "1234");
        // display_mode 1 is given with no next intent. The right PIN still opens hidden contacts,
        // and the mode must be carried along.
        PassphrasePromptActivity activity = prompt(new Intent(context, PassphrasePromptActivity.class).putExtra("display_mode", 1));
        typeRightPin(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HiddenContactsActivity.class.getName(), next.getComponent().getClassName());
        // The hidden contacts screen hands display_mode on to its list (ConversationListTest).
        assertEquals(1, next.getIntExtra("display_mode", 0));
    }

    @Test
    public void fingerprintUnlocksThroughTheDialog() {
        MasterSecretUtil.generateMasterSecret(context, "1234");
        // Saves the passphrase for the fingerprint path. The lines that follow make the shadowed
        // device report fingerprint hardware, one enrolled fingerprint and a secure keyguard.
        new PassphraseUtilAbstract.PassprhaseUtil().save(context, "1234".getBytes());
        TextSecurePreferences.setScreenLockEnabled(context, true);
        TextSecurePreferences.setLockScreenTimeoutExpiration(context, 1);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        Intent next = new Intent(context, HiddenContactsActivity.class);
        PassphrasePromptActivity activity = prompt(new Intent(context, PassphrasePromptActivity.class).putExtra("next_intent", next));
        // With all of these met, the fingerprint button shows and the prompt stays open, waiting.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingerprintButton).getVisibility());
        assertFalse(activity.isFinishing());

        // Reports a match to the registered callback, then moves the main looper's clock on one
        // second so that work queued after the match runs.
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HiddenContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
