/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.renviro.pepito.transport;

public class RetryLaterException extends Exception {

  public RetryLaterException(Exception e) {
    super(e);
  }
}
