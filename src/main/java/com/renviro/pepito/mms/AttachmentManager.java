package com.renviro.pepito.mms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renviro.pepito.util.MediaUtil;

import java.util.ArrayList;

/**
 * Builds the slides of the media it is given and tells its listener when they change.
 */
public class AttachmentManager {

    public enum MediaType {
        IMAGE, VIDEO, AUDIO, DOCUMENT
    }

    public interface AttachmentListener {
        void onAttachmentChanged();
    }

    private final Context            context;
    private final AttachmentListener attachmentListener;
    private SlideDeck                slideDeck;
    private SlideDeck                deckMultiple;

    public AttachmentManager(Activity activity, AttachmentListener listener) {
        this.context            = activity;
        this.attachmentListener = listener;
    }

    /**
     * Holds the one medium as this manager's slide. The type is the medium's own MIME type when
     * known, else the given kind's; the push constraints are not checked here.
     */
    public void setMediaWithoutInflate(Uri uri, MediaType mediaType, MediaConstraints constraints) {
        String contentType = MediaUtil.getMimeType(context, uri);
        slideDeck = new SlideDeck();
        slideDeck.addSlide(new SlideDeck.Slide(uri, contentType != null ? contentType : mediaType.name().toLowerCase() + "/*"));
        attachmentListener.onAttachmentChanged();
    }

    public void setMediasWithoutInflateMultiple(ArrayList<Uri> uris) {
        deckMultiple = new SlideDeck();
        for (Uri uri : uris) {
            deckMultiple.addSlide(new SlideDeck.Slide(uri, MediaUtil.getMimeType(context, uri)));
        }
        attachmentListener.onAttachmentChanged();
    }

    public SlideDeck buildSlideDeck() {
        return slideDeck != null ? slideDeck : new SlideDeck();
    }

    /** The slides of setMediasWithoutInflateMultiple, or null when it was not called. */
    public SlideDeck getDeckMultiple() {
        return deckMultiple;
    }

    /** Opens the system picker for images, videos, audio and documents, several at once. */
    public static void selectGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*", "audio/*", "application/*", "text/plain"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }
}
