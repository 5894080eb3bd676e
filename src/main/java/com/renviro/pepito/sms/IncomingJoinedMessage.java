/*
 * An incoming text message from a sender, stamped with the current time, that reports itself as
 * both a joined message and a secure message.
 */
package com.renviro.pepito.sms;

import com.renviro.pepito.database.Address;

import org.whispersystems.libsignal.util.guava.Optional;

public class IncomingJoinedMessage extends IncomingTextMessage {

  public IncomingJoinedMessage(Address sender) {
    super(sender, 1, System.currentTimeMillis(), null, Optional.absent(), 0);
  }

  @Override
  public boolean isJoined() {
    return true;
  }

  @Override
  public boolean isSecureMessage() {
    return true;
  }
}
