package com.renviro.pepito.crypto;

/**
 * Thrown when a PIN does not open the stored master secret, or when none is stored.
 */
public class InvalidPassphraseException extends Exception {

    public InvalidPassphraseException(String message) {
        super(message);
    }

    public InvalidPassphraseException(Exception cause) {
        super(cause);
    }
}
