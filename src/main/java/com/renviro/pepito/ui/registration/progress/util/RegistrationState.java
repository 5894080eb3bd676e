package com.renviro.pepito.ui.registration.progress.util;

/**
 * Named by the registration contract; registration is not part of this code.
 */
public class RegistrationState {
}
