package org.whispersystems.signalservice.api.util;

/**
 * Stands in for the messaging service library's exception, which is not available here: a phone
 * number that is not valid.
 */
public class InvalidNumberException extends Exception {

    public InvalidNumberException(String message) {
        super(message);
    }
}
