/*
 * Holder, with final fields, of what an outgoing message needs: recipient, body, attachment
 * slides, sent time, subscription id, expiry and distribution type. Every constructor ends in the
 * first one; the SlideDeck one takes the deck's slides, and the copy constructor reuses another
 * message's fields, which lets OutgoingSecureMediaMessage wrap an existing message. The two
 * is-methods return false here, and a subclass can override them to mark its kind.
 */
package com.renviro.pepito.mms;

import com.renviro.pepito.recipients.Recipient;

import java.util.List;

/**
 * A message on its way out: text and attachments for one recipient. quote and contacts are kept
 * for the callers' sake; every caller passes null and an empty list.
 */
public class OutgoingMediaMessage {

    private final Recipient         recipient;
    private final String            body;
    private final List<SlideDeck.Slide> attachments;
    private final long              sentTimeMillis;
    private final int               subscriptionId;
    private final long              expiresIn;
    private final int               distributionType;

    public OutgoingMediaMessage(Recipient recipient, String body, List<SlideDeck.Slide> attachments,
                                long sentTimeMillis, int subscriptionId, long expiresIn, int distributionType,
                                Object quote, List<Object> contacts) {
        this.recipient        = recipient;
        this.body             = body;
        this.attachments      = attachments;
        this.sentTimeMillis   = sentTimeMillis;
        this.subscriptionId   = subscriptionId;
        this.expiresIn        = expiresIn;
        this.distributionType = distributionType;
    }

    public OutgoingMediaMessage(Recipient recipient, SlideDeck slideDeck, String body, long sentTimeMillis,
                                int subscriptionId, long expiresIn, int distributionType, Object quote,
                                List<Object> contacts) {
        // Keeps whatever list getSlides returns as the attachments.
        this(recipient, body, slideDeck.getSlides(), sentTimeMillis, subscriptionId, expiresIn,
                distributionType, quote, contacts);
    }

    public OutgoingMediaMessage(OutgoingMediaMessage that) {
        // The attachments list is the same object as in the source message; quote and contacts are
        // passed as null.
        this(that.recipient, that.body, that.attachments, that.sentTimeMillis, that.subscriptionId,
                that.expiresIn, that.distributionType, null, null);
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public String getBody() {
        return body;
    }

    public List<SlideDeck.Slide> getAttachments() {
        return attachments;
    }

    public long getSentTimeMillis() {
        return sentTimeMillis;
    }

    public int getDistributionType() {
        return distributionType;
    }

    /**
     * Kept in the unit the caller passed; SendFriendshipMessageJob, for one, passes milliseconds.
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    public boolean isBuzzMessage() {
        return false;
    }

    public boolean isFriendshipMessage() {
        return false;
    }
}
