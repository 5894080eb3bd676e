/*
 * Push variant of OutgoingMediaMessage: it sets the subscription id to -1 and otherwise passes its
 * arguments on, either given one by one or copied from an existing message.
 */
package com.renviro.pepito.mms;

import com.renviro.pepito.recipients.Recipient;

import java.util.List;

/**
 * An outgoing message that goes through the push server.
 */
public class OutgoingSecureMediaMessage extends OutgoingMediaMessage {

    public OutgoingSecureMediaMessage(Recipient recipient, String body, List<SlideDeck.Slide> attachments,
                                      long sentTimeMillis, int distributionType, long expiresIn,
                                      Object quote, List<Object> contacts) {
        // Here distributionType comes before expiresIn, and this call puts them back into the
        // parent's order.
        super(recipient, body, attachments, sentTimeMillis, -1, expiresIn, distributionType, quote, contacts);
    }

    public OutgoingSecureMediaMessage(OutgoingMediaMessage base) {
        super(base);
    }
}
