/*
 * Checked exception that carries only a message text.
 */
package com.renviro.pepito.mms;

public class MmsException extends Exception {

    public MmsException(String message) {
        super(message);
    }
}
