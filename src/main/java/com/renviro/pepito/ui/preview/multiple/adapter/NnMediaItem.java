/*
 * Immutable value object for one media entry: every field is final, set once by the constructor
 * and only read back by the getters. Only the recipient may be null, while uri and type are
 * annotated non-null.
 */
package com.renviro.pepito.ui.preview.multiple.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renviro.pepito.recipients.Recipient;

public class NnMediaItem {

    @Nullable
    private final Recipient recipient;

    @NonNull
    private final Uri uri;

    @NonNull
    private final String type;

    /**
     * A raw long, and nothing here fixes its unit.
     */
    private final long date;

    private final boolean outgoing;

    public NnMediaItem(@Nullable Recipient recipient, @NonNull Uri uri, @NonNull String type, long date, boolean outgoing) {
        this.recipient = recipient;
        this.uri = uri;
        this.type = type;
        this.date = date;
        this.outgoing = outgoing;
    }

    @Nullable
    public Recipient getRecipient() {
        return recipient;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    @NonNull
    public String getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public boolean isOutgoing() {
        return outgoing;
    }
}
