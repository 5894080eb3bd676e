package com.renviro.pepito.ui.registration.registration;

/**
 * Named by RecipientPreferenceModel's log tag; registration is not part of this code.
 */
public class RegistrationModel {
}
