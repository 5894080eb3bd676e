/*
 * An outgoing secure media message with an empty body and no attachments, sent at the caller's
 * time with the caller's expiry, that identifies itself as a buzz message.
 */
package com.renviro.pepito.sms;

import com.renviro.pepito.mms.OutgoingSecureMediaMessage;
import com.renviro.pepito.recipients.Recipient;

import java.util.Collections;
import java.util.LinkedList;

public class OutgoingBuzzMessage extends OutgoingSecureMediaMessage {

  public OutgoingBuzzMessage(Recipient recipient,
                             long sentTime,
                             long expiresIn)
  {
    super(recipient, "", new LinkedList<>(), sentTime, 2, expiresIn, null, Collections.emptyList());
  }

  @Override
  public boolean isBuzzMessage()
  {
    return true;
  }
}
