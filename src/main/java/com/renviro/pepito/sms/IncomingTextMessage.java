/*
 * Holds an incoming text's sender, device id, send time, body, optional group and expiry in final
 * fields that only the constructor sets. No getter exposes them, and both isJoined and
 * isSecureMessage return false for every message.
 */
package com.renviro.pepito.sms;

import com.renviro.pepito.database.Address;

import org.whispersystems.libsignal.util.guava.Optional;

/**
 * A text message that came in from sender, in the group when one is given.
 */
public class IncomingTextMessage {

    private final Address           sender;
    private final int               senderDeviceId;
    private final long              sentTimestampMillis;
    private final String            message;
    private final Optional<Address> groupId;
    private final long              expiresInMillis;

    public IncomingTextMessage(Address sender, int senderDeviceId, long sentTimestampMillis, String encodedBody,
                               Optional<Address> groupId, long expiresInMillis) {
        this.sender              = sender;
        this.senderDeviceId      = senderDeviceId;
        this.sentTimestampMillis = sentTimestampMillis;
        // The encoded body is kept as given and is not decoded.
        this.message             = encodedBody;
        this.groupId             = groupId;
        this.expiresInMillis     = expiresInMillis;
    }

    public boolean isJoined() {
        return false;
    }

    public boolean isSecureMessage() {
        return false;
    }
}
