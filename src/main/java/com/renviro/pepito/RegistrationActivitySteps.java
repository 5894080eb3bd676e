package com.renviro.pepito;

import android.support.v7.app.AppCompatActivity;

/**
 * Registration is not part of this code; the PIN prompt opens this screen to recover the user and
 * sets RecoverView first.
 */
public class RegistrationActivitySteps extends AppCompatActivity {

    public static boolean RecoverView;
}
