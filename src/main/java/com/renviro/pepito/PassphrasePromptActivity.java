/*
 * Shows a four-digit PIN lock screen and unlocks the app's master secret from the PIN or, after a
 * fingerprint match, from a stored passphrase. Digit keys fill four code slots, and the fourth
 * digit passes the PIN to the check through MasterSecretUtil. Failed attempts are counted in
 * TextSecurePreferences together with a block deadline; at set counts the keypad is hidden behind
 * a countdown, and that state is restored from the preferences when the screen is created again.
 * The intent extras "display_mode" and "display_recover_user" decide which screen opens after
 * unlocking and whether back or cancel may leave the prompt.
 */
package com.renviro.pepito;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renviro.pepito.crypto.InvalidPassphraseException;
import com.renviro.pepito.crypto.MasterSecret;
import com.renviro.pepito.crypto.MasterSecretUtil;
import com.renviro.pepito.crypto.PassphraseUtilAbstract;
import com.renviro.pepito.fingerprint.widget.FingerprintDialog;
import com.renviro.pepito.util.DynamicLanguage;
import com.renviro.pepito.util.DynamicNoActionBarTheme;
import com.renviro.pepito.util.DynamicTheme;
import com.renviro.pepito.util.TextSecurePreferences;
import com.renviro.pepito.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PassphrasePromptActivity extends PassphraseActivity implements View.OnClickListener
{
    private static final String TAG        = PassphrasePromptActivity.class.getSimpleName();
    /**
     * Both helpers run in onCreate before super.onCreate and setContentView, and run again in
     * onResume.
     */
    private        DynamicTheme    dynamicTheme    = new DynamicNoActionBarTheme();
    private        DynamicLanguage dynamicLanguage = new DynamicLanguage();

    private TextView       la_Title;
    /**
     * First PIN typed in configuration mode; while it is null or empty, the next completed PIN is
     * stored here instead of being compared.
     */
    String confirmationPin;

    private FingerprintManagerCompat fingerprintManager;
    private FingerprintDialog        fingerprintDialog;
    private LinearLayout la_cod_wrapper;
    private TextView     la_cod1;
    private TextView     la_cod2;
    private TextView     la_cod3;
    private TextView     la_cod4;
    private GridLayout   gridLayout;
    private ImageButton  la_number_1;
    private ImageButton  la_number_2;
    private ImageButton  la_number_3;
    private ImageButton  la_number_4;
    private ImageButton  la_number_5;
    private ImageButton  la_number_6;
    private ImageButton  la_number_7;
    private ImageButton  la_number_8;
    private ImageButton  la_number_9;
    private ImageButton  la_number_0;
    private ImageButton  la_remove;
    private ImageButton  la_cancel;
    private ImageButton  fingerprintButton;

    /**
     * When true, completed PINs are matched against each other rather than checked against the
     * master secret, and initializeResources shows the configure title.
     */
    boolean configurationMode = false;
    /**
     * Countdown for the current block; cancelled in onDestroy so its ticks stop touching views
     * once the activity is gone.
     */
    private CountDownTimer timer;


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        dynamicTheme.onCreate( this );
        dynamicLanguage.onCreate( this );

        super.onCreate( savedInstanceState );

        setContentView( R.layout.prompt_passphrase_activity );

        initializeResources();
        // Runs before the auto-unlock check so that an unfinished block from earlier failures
        // hides the keypad again, while any other case shows it with the default title.
        validateTimeStill();

        // An expiration of 0 counts as not expired, so with no extras the stored passphrase is
        // used at once. With either extra the PIN is always asked for.
        if ( !( isLockScreenTimeExpired() || getIntent().hasExtra( "display_mode" ) || getIntent().hasExtra( "display_recover_user" ) ) )
        {
            handleAuthenticated();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        dynamicTheme.onResume( this );
        dynamicLanguage.onResume( this );

        // Runs on every resume because onPause dismisses the fingerprint dialog; this reopens it
        // when fingerprint unlock is still possible.
        setLockTypeVisibility();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if ( fingerprintDialog != null )
        {
            fingerprintDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( timer != null )
        {
            timer.cancel();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is passed on only when the prompt was opened for one of the two extras; otherwise
        // it does nothing and the prompt stays on screen.
        if ( getIntent().hasExtra( "display_mode" ) || getIntent().hasExtra( "display_recover_user" ) )
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        // Replacing the intent makes later hasExtra checks in onBackPressed, onClick and the
        // unlock handlers see the newest extras.
        setIntent( intent );
    }

    @Override
    public void onClick( View view )
    {
        // Every key press gives a 50 ms buzz; the one-argument vibrate(long) is the form
        // deprecated from API 26.
        Vibrator v = (Vibrator) this.getSystemService( Context.VIBRATOR_SERVICE );
        v.vibrate( 50 );// Vibrate method for below API Level 26
        switch ( view.getId() )
        {
            case R.id.la_number_1:
                addCode( "1" );
                break;

            case R.id.la_number_2:
                addCode( "2" );
                break;

            case R.id.la_number_3:
                addCode( "3" );
                break;

            case R.id.la_number_4:
                addCode( "4" );
                break;

            case R.id.la_number_5:
                addCode( "5" );
                break;

            case R.id.la_number_6:
                addCode( "6" );
                break;

            case R.id.la_number_7:
                addCode( "7" );
                break;

            case R.id.la_number_8:
                addCode( "8" );
                break;

            case R.id.la_number_9:
                addCode( "9" );
                break;

            case R.id.la_number_0:
                addCode( "0" );
                break;

            // The cancel key: with an extra it acts like back; otherwise it finishes the activity
            // and ends the whole process with System.exit(0).
            case R.id.la_number_empty:
                if (getIntent().hasExtra( "display_mode" ) || getIntent().hasExtra( "display_recover_user" ))
                {
                    super.onBackPressed();
                }
                else
                {
                    v.vibrate( 50 );// Vibrate method for below API Level 26

                    finish();
                    System.exit( 0 );
                }

                break;

            case R.id.la_remove:
                removeCode();
                break;

            case R.id.fingerprintButton:
                showFingerprintDialog();
                break;

            default:
                break;
        }
    }

    private void initializeResources()
    {
        la_Title = findViewById( R.id.la_Title );

        la_cod_wrapper = findViewById( R.id.la_cod_wrapper );

        la_cod1 = findViewById( R.id.cod_1 );
        la_cod2 = findViewById( R.id.cod_2 );
        la_cod3 = findViewById( R.id.cod_3 );
        la_cod4 = findViewById( R.id.cod_4 );

        gridLayout = findViewById( R.id.grid_number );

        la_number_1 = findViewById( R.id.la_number_1 );
        la_number_2 = findViewById( R.id.la_number_2 );
        la_number_3 = findViewById( R.id.la_number_3 );
        la_number_4 = findViewById( R.id.la_number_4 );
        la_number_5 = findViewById( R.id.la_number_5 );
        la_number_6 = findViewById( R.id.la_number_6 );
        la_number_7 = findViewById( R.id.la_number_7 );
        la_number_8 = findViewById( R.id.la_number_8 );
        la_number_9 = findViewById( R.id.la_number_9 );
        la_number_0 = findViewById( R.id.la_number_0 );
        la_remove = findViewById( R.id.la_remove );
        // The cancel key is the button with the la_number_empty id.
        la_cancel = findViewById( R.id.la_number_empty );

        fingerprintButton = findViewById( R.id.fingerprintButton );
        fingerprintManager = FingerprintManagerCompat.from( this );

        la_number_1.setOnClickListener( this );
        la_number_2.setOnClickListener( this );
        la_number_3.setOnClickListener( this );
        la_number_4.setOnClickListener( this );
        la_number_5.setOnClickListener( this );
        la_number_6.setOnClickListener( this );
        la_number_7.setOnClickListener( this );
        la_number_8.setOnClickListener( this );
        la_number_9.setOnClickListener( this );
        la_number_0.setOnClickListener( this );
        la_remove.setOnClickListener( this );
        la_cancel.setOnClickListener( this );
        fingerprintButton.setOnClickListener( this );

        if ( configurationMode )
        {
            la_Title.setText( getString( R.string.PassphrasePromptActivity_configure_your_access_pin ) );
        }

        hideSoftInput();
    }

    /**
     * Returns true only if a nonzero expiration is stored and the clock has passed it; for example
     * expiration 1000 and now 1500 gives true, while a stored 0 always gives false.
     */
    private boolean isLockScreenTimeExpired()
    {
        long expirationTime = TextSecurePreferences.getLockScreenTimeoutExpiration( this );
        long systemTime     = System.currentTimeMillis();

        Log.w( "Time Out", String.format( "current time: %s expirationtime: %s is mayor: %s", systemTime, expirationTime, String.valueOf( systemTime > expirationTime ) ) );

        return expirationTime != 0 && systemTime > expirationTime;
    }

    /**
     * The fingerprint button is shown, and the dialog opened, only when screen lock is enabled, a
     * passphrase is stored, the hardware is present and at least one fingerprint is enrolled;
     * otherwise the button is hidden. An IOException from retrieve is logged and the button is
     * left as it was.
     */
    private void setLockTypeVisibility()
    {
        PassphraseUtilAbstract.PassprhaseUtil passprhaseUtil = new PassphraseUtilAbstract.PassprhaseUtil();

        try
        {
            if ( TextSecurePreferences.isScreenLockEnabled( this ) && passprhaseUtil.retrieve( this ) != null )
            {
                if ( fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints() )
                {
                    fingerprintButton.setVisibility( View.VISIBLE );
                    showFingerprintDialog();
                }
                else
                {
                    fingerprintButton.setVisibility( View.GONE );
                }
            }
            else
            {
                fingerprintButton.setVisibility( View.GONE );
            }
        }
        catch ( IOException e )
        {
            Log.e( TAG, e.toString() );
        }
    }

    /**
     * Builds a new dialog on each call and keeps it in the field so onPause dismisses the latest
     * one. Touching outside does not close it; a match goes to handleAuthenticated, and a failed
     * match has no handling here.
     */
    private void showFingerprintDialog()
    {
        fingerprintDialog = new FingerprintDialog( this );

        fingerprintDialog.setCanceledOnTouchOutside( false );

        fingerprintDialog.setOnFingerprintDialogListener( new FingerprintDialog.FingerprintDialogListener()
        {
            @Override
            public void onAuthenticationSucceeded()
            {
                handleAuthenticated();
            }

            @Override
            public void onAuthenticationFailed()
            {

            }
        } );

        fingerprintDialog.show();
    }

    /**
     * A block is active when a nonzero deadline is stored and now is at or before it. The keypad
     * is hidden only if that holds and the attempt count is a multiple of three; for example
     * attempts 4 with a future deadline still shows the keypad. The timer's onFinish calls this
     * again to bring the keypad back.
     */
    private void validateTimeStill()
    {
        boolean timeExpired;
        int attempts = TextSecurePreferences.getLockScreenBlockAttempts( this );
        long attemptsTime = TextSecurePreferences.getLockScreenBlockAttemptsTime( this );

        if ( attemptsTime != 0 && System.currentTimeMillis() <= attemptsTime )
        {
            timeExpired = false;
        }
        else
        {
            timeExpired = true;
        }

        if ( attempts % 3 == 0 && !timeExpired )
        {
            showBlockInformation();
        }
        else
        {
            enableButtons();
        }
    }

    /**
     * Only acts when some view has focus, since a window token is needed to hide the keyboard.
     */
    private void hideSoftInput()
    {
        View view = this.getCurrentFocus();
        if ( view != null )
        {
            InputMethodManager imm = (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
        }
    }

    /**
     * Puts the digit into the first empty slot from 1 to 4, and shows the remove key when slot 1
     * is filled. Filling slot 4 joins all four and completes the PIN; for example slots "1", "2",
     * "3" plus a press of 7 gives "1237". With all four slots full, further digits are ignored.
     */
    private void addCode( String code )
    {
        if ( TextUtils.isEmpty( la_cod1.getText().toString() ) )
        {
            la_cod1.setText( code );
            la_remove.setVisibility( View.VISIBLE );
        }
        else
        {
            if ( TextUtils.isEmpty( la_cod2.getText().toString() ) )
            {
                la_cod2.setText( code );
            }
            else
            {
                if ( TextUtils.isEmpty( la_cod3.getText().toString() ) )
                {
                    la_cod3.setText( code );
                }
                else
                {
                    if ( TextUtils.isEmpty( la_cod4.getText().toString() ) )
                    {
                        la_cod4.setText( code );

                        String pin = la_cod1.getText().toString() + la_cod2.getText().toString() + la_cod3.getText().toString() + la_cod4.getText().toString();
                        completePin( pin );
                    }
                }
            }
        }
    }

    /**
     * Clears the last filled slot, working back from slot 4, and hides the remove key once slot 1
     * is cleared; with every slot empty it does nothing.
     */
    private void removeCode()
    {
        if ( TextUtils.isEmpty( la_cod4.getText().toString() ) )
        {
            if ( TextUtils.isEmpty( la_cod3.getText().toString() ) )
            {
                if ( TextUtils.isEmpty( la_cod2.getText().toString() ) )
                {
                    if ( !TextUtils.isEmpty( la_cod1.getText().toString() ) )
                    {
                        la_cod1.setText( "" );
                        la_remove.setVisibility( View.INVISIBLE );
                    }
                }
                else
                {
                    la_cod2.setText( "" );
                }
            }
            else
            {
                la_cod3.setText( "" );
            }
        }
        else
        {
            la_cod4.setText( "" );
        }
    }

    /**
     * Empties all four slots but leaves the remove key's visibility as it is.
     */
    private void cleanCode()
    {
        la_cod4.setText( "" );
        la_cod3.setText( "" );
        la_cod2.setText( "" );
        la_cod1.setText( "" );
    }

    /**
     * In configuration mode the first PIN is stored and the title asks for it again. A second PIN
     * that differs shows a mismatch message and clears the slots, but confirmationPin is kept, so
     * the next entry is compared with the same first PIN.
     */
    private void completePin( String pin )
    {
        if ( configurationMode )
        {
            if ( TextUtils.isEmpty( confirmationPin ) )
            {
                confirmationPin = pin;
                la_Title.setText( getString( R.string.PassphrasePromptActivity_repeat_the_entered_pin ) );
                cleanCode();
            }
            else
            {
                if ( !confirmationPin.equals( pin ) )
                {
                    la_Title.setText( getResources().getString( R.string.PassphrasePromptActivity_pin_not_match ) );
                    cleanCode();
                }
            }
        }
        else
        {
            handlePassphrase( pin );
        }
    }

    /**
     * Resets the timeout expiration, then derives the master secret from the stored passphrase
     * bytes, turned into a String with the platform default charset. With display_mode it opens
     * HiddenContactsActivity, passing that mode (default 1). With display_recover_user it sets the
     * static RecoverView flag before starting RegistrationActivitySteps. With neither extra, or no
     * stored passphrase, nothing is started here. A stored passphrase that fails, or a read error,
     * ends in an AssertionError.
     */
    private void handleAuthenticated()
    {
        try
        {
            TextSecurePreferences.setLockScreenTimeoutExpiration( this, 0 );

            PassphraseUtilAbstract.PassprhaseUtil passprhaseUtil = new PassphraseUtilAbstract.PassprhaseUtil();
            byte[]                                storedPwd      = passprhaseUtil.retrieve( this );

            if ( storedPwd != null )
            {
                MasterSecret masterSecret = MasterSecretUtil.getMasterSecret( this, new String( storedPwd ) );
                setMasterSecret( masterSecret );

                if ( getIntent().hasExtra( "display_mode" ) )
                {
                    Intent intent = new Intent( this, HiddenContactsActivity.class );
                    intent.putExtra( "display_mode", getIntent().getIntExtra( "display_mode", 1 ) );
                    startActivity( intent );
                }
                else
                {
                    if ( getIntent().hasExtra( "display_recover_user" ) )
                    {
                        RegistrationActivitySteps.RecoverView = true;
                        Intent intent = new Intent( this, RegistrationActivitySteps.class );
                        startActivity( intent );

                    }
                }
            }
        }
        catch ( InvalidPassphraseException | IOException e )
        {
            throw new AssertionError( e );
        }
    }

    /**
     * A wrong PIN makes getMasterSecret throw, so everything after it in the try block runs only
     * for a correct PIN. On success it navigates as in handleAuthenticated, saves the PIN bytes
     * for later fingerprint or timeout unlocks, enables screen lock and resets the attempt
     * counters.
     */
    private void handlePassphrase( String pin )
    {
        try
        {
            MasterSecret masterSecret = MasterSecretUtil.getMasterSecret( this, pin );
            setMasterSecret( masterSecret );

            if ( getIntent().hasExtra( "display_mode" ) )
            {
                Intent intent = new Intent( this, HiddenContactsActivity.class );
                intent.putExtra( "display_mode", getIntent().getIntExtra( "display_mode", 1 ) );
                startActivity( intent );
            }
            else
            {
                if ( getIntent().hasExtra( "display_recover_user" ) )
                {
                    RegistrationActivitySteps.RecoverView = true;
                    Intent intent = new Intent( this, RegistrationActivitySteps.class );
                    startActivity( intent );
                }
            }

            PassphraseUtilAbstract.PassprhaseUtil passprhaseUtil = new PassphraseUtilAbstract.PassprhaseUtil();
            passprhaseUtil.save( this, pin.getBytes() );
            TextSecurePreferences.setScreenLockEnabled( this, true );

            handleAttempts( false );
        }
        catch ( InvalidPassphraseException e )
        {
            // On failure: error title, a 1000 ms vibration, empty slots, and one more counted
            // attempt, which may start a block.
            la_Title.setText( getString( R.string.PassphrasePromptActivity_invalid_passphrase_exclamation ) );
            Vibrator v = (Vibrator) this.getSystemService( VIBRATOR_SERVICE );
            v.vibrate( 1000 );// Vibrate method for below API Level 26
            cleanCode();
            handleAttempts( true );
        }
    }

    /**
     * On failure the stored count goes up by one and a new deadline is set at 3 (10 s), 6 (1 min),
     * 9 (5 min) and every multiple of three from 12 to 30 (1 h). Other counts, including 33 and
     * above, set no new block. For example a stored 2 becomes 3, with a deadline of now + 10000
     * ms. The count is saved after the switch. On success the count, deadline and timeout
     * expiration are all reset to 0.
     */
    private void handleAttempts( boolean invalidPassphraseException )
    {
        if ( invalidPassphraseException )
        {
            int attempts = TextSecurePreferences.getLockScreenBlockAttempts( this );

            attempts++;

            switch ( attempts )
            {
                case 3:
                    TextSecurePreferences.setLockScreenBlockAttemptsTime( this, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis( 10 ) );
                    showBlockInformation();
                    break;
                case 6:
                    TextSecurePreferences.setLockScreenBlockAttemptsTime( this, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis( 1 ) );
                    showBlockInformation();
                    break;
                case 9:
                    TextSecurePreferences.setLockScreenBlockAttemptsTime( this, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis( 5 ) );
                    showBlockInformation();
                    break;
                case 12:
                case 15:
                case 18:
                case 21:
                case 24:
                case 27:
                case 30:
                    TextSecurePreferences.setLockScreenBlockAttemptsTime( this, System.currentTimeMillis() + TimeUnit.HOURS.toMillis( 1 ) );
                    showBlockInformation();
                    break;
                default:
                    break;
            }

            TextSecurePreferences.setLockScreenBlockAttempts( this, attempts );
        }
        else
        {
            TextSecurePreferences.setLockScreenBlockAttempts( this, 0 );
            TextSecurePreferences.setLockScreenBlockAttemptsTime( this, 0 );
            TextSecurePreferences.setLockScreenTimeoutExpiration( this, 0 );
        }
    }

    /**
     * Starts the countdown from the stored deadline and hides the code slots and keypad.
     */
    private void showBlockInformation()
    {
        startTimeOut();
        disableButtons();
    }

    /**
     * Counts down the time left until the stored deadline, ticking once a second. Each tick posts
     * the remaining time to the title on the main thread. When the countdown ends,
     * validateTimeStill is called, and since the deadline has passed by then it shows the keypad
     * again.
     */
    private void startTimeOut()
    {
        long          attemptsTime = TextSecurePreferences.getLockScreenBlockAttemptsTime( this );
        long          timeLeft     = attemptsTime - System.currentTimeMillis();
        timer                       = new CountDownTimer( timeLeft, 1000 )
        {
            public void onTick( long millisUntilFinished )
            {
                Util.runOnMain( () -> la_Title.setText( String.format( getString( R.string.PassphrasePromptActivity_retry_inside ), getTimeStill( millisUntilFinished ) ) ) );
            }

            public void onFinish()
            {
                validateTimeStill();
            }
        };

        timer.start();
    }

    /**
     * Each unit is the whole span converted to that unit, not a remainder, and each later nonzero
     * unit overwrites the text. So any span of one second or more ends up as seconds only: 90000
     * ms gives hours 0, minutes 1, seconds 90, which yields the 90-seconds plural. Under 1000 ms
     * the result is an empty string.
     */
    private String getTimeStill( long milliSeconds )
    {
        String dateString = "";

        long hours   = TimeUnit.MILLISECONDS.toHours( milliSeconds );
        long minute = TimeUnit.MILLISECONDS.toMinutes( milliSeconds );
        long second = TimeUnit.MILLISECONDS.toSeconds( milliSeconds );

        if ( hours > 0 )
        {
            dateString = getResources().getQuantityString( R.plurals.expiration_hours, (int) hours, (int) hours );
        }

        if ( minute > 0 )
        {
            dateString = getResources().getQuantityString( R.plurals.expiration_minutes, (int) minute, (int) minute );
        }

        if ( second > 0 )
        {
            dateString = getResources().getQuantityString( R.plurals.expiration_seconds, (int) second, (int) second );
        }

        return dateString;
    }

    /**
     * Shows the slots and keypad and sets the default access-code title, which also replaces any
     * countdown text.
     */
    private void enableButtons()
    {
        la_cod_wrapper.setVisibility( View.VISIBLE );
        gridLayout.setVisibility( View.VISIBLE );
        la_Title.setText( getString( R.string.PassphrasePromptActivity_access_code ) );
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden views' space in the layout.
     */
    private void disableButtons()
    {
        la_cod_wrapper.setVisibility( View.INVISIBLE );
        gridLayout.setVisibility( View.INVISIBLE );
    }

    /**
     * Empties the entered digits and then asks the runtime for a garbage collection.
     */
    @Override
    protected void cleanup()
    {
        cleanCode();
        System.gc();
    }
}
