/*
 * An outgoing secure media message whose body is a friendship protobuf encoded as Base64, with the
 * parsed protobuf kept alongside it. It can be built from the encoded string, which is decoded and
 * parsed, or from the protobuf, which is serialized and encoded into the body. Either way the body
 * and the field describe the same data. The status checks and getStatus read the protobuf's status
 * number and match it against FriendshipManager's type constants.
 */
package com.renviro.pepito.sms;

import android.support.annotation.NonNull;

import com.renviro.pepito.frienship.FriendshipManager;
import com.renviro.pepito.mms.OutgoingSecureMediaMessage;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.util.Base64;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;

import org.whispersystems.signalservice.api.messages.SignalServiceFriendshipMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

public class OutgoingFriendshipMessage extends OutgoingSecureMediaMessage {

  /**
   * Parsed form of the body, set by both constructors and never changed, so the status methods
   * need not decode the body again.
   */
  private final SignalServiceProtos.FriendShip friendShip;

  public OutgoingFriendshipMessage(Recipient  recipient,
                                  @NonNull String encodedFriendshipContext,
                                  long sentTime,
                                  long expiresIn)
    throws IOException 
  {
    super(recipient, encodedFriendshipContext, new LinkedList<>(), sentTime, 2, expiresIn, null,
      Collections.emptyList());
      
    // A malformed protobuf makes parseFrom throw InvalidProtocolBufferException, a subclass of
    // IOException, so the constructor fails after the superclass was already built with the raw
    // string.
    friendShip = SignalServiceProtos.FriendShip.parseFrom(Base64.decode(encodedFriendshipContext));
  }

  public OutgoingFriendshipMessage(@NonNull Recipient recipient, @NonNull SignalServiceProtos.FriendShip friendshipContext,
                                    long sentTime, long expireIn){
      // Serializes and Base64-encodes the protobuf so the body is the same kind of string the
      // other constructor decodes and parses back.
      super(recipient, Base64.encodeBytes(friendshipContext.toByteArray()),
              new LinkedList<>(), sentTime, 2, expireIn, null,
              Collections.emptyList());

      this.friendShip = friendshipContext;
  }

  @Override
  public boolean isFriendshipMessage()
  {
    return true;
  }

  /**
   * The checks below compare the status number with FriendshipManager's types, as in getStatus.
   */
  public boolean isFriendshipDefault() {
    return friendShip.getStatus().getNumber() == FriendshipManager.FRIENDSHIP_DEFAULT_TYPE;
  }

  public boolean isFriendshipSended() {
    return friendShip.getStatus().getNumber() == FriendshipManager.FRIENDSHIP_SENDED_TYPE;
  }

  public boolean isFriendshipAllowed() {
    return friendShip.getStatus().getNumber() == FriendshipManager.FRIENDSHIP_ALLOWED_TYPE;
  }

  public boolean isFriendshipDenied() {
    return friendShip.getStatus().getNumber() == FriendshipManager.FRIENDSHIP_DENIED_TYPE;
  }

  public boolean isFriendshipExpired() {
    return friendShip.getStatus().getNumber() == FriendshipManager.FRIENDSHIP_EXPIRED_TYPE;
  }

  public SignalServiceProtos.FriendShip getFriendShip() {
    // Returns the stored protobuf object itself.
    return friendShip;
  }

  public SignalServiceFriendshipMessage.Status getStatus(){

    // Stays null when the status number matches none of the five constants, so callers must handle
    // a null result.
    SignalServiceFriendshipMessage.Status status = null;

    // Switch labels must be distinct compile-time constants, so FriendshipManager's five types
    // have to be constant ints with different values for this to compile.
    switch (friendShip.getStatus().getNumber()){
      case FriendshipManager.FRIENDSHIP_DEFAULT_TYPE:
        status = SignalServiceFriendshipMessage.Status.DEFAULT;
        break;
      case FriendshipManager.FRIENDSHIP_SENDED_TYPE:
        status = SignalServiceFriendshipMessage.Status.SENDED;
        break;
      case FriendshipManager.FRIENDSHIP_ALLOWED_TYPE:
        status = SignalServiceFriendshipMessage.Status.ALLOWED;
        break;
      case FriendshipManager.FRIENDSHIP_DENIED_TYPE:
        status = SignalServiceFriendshipMessage.Status.DENIED;
        break;
      case FriendshipManager.FRIENDSHIP_EXPIRED_TYPE:
        status = SignalServiceFriendshipMessage.Status.EXPIRED;
        break;
    }

    return status;
  }
}
