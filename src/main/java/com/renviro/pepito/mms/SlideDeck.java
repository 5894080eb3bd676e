/*
 * Collects one message's attachments in the order they are added. addSlide appends, and getSlides
 * hands out the live list, so any change a caller makes to that list changes the deck.
 */
package com.renviro.pepito.mms;

import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

/**
 * The attachments of one message, each a Uri with its content type.
 */
public class SlideDeck {

    public static class Slide {
        private final Uri    uri;
        private final String contentType;

        public Slide(Uri uri, String contentType) {
            this.uri         = uri;
            this.contentType = contentType;
        }

        public Uri getUri() {
            return uri;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * Keeps insertion order and accepts duplicates as given.
     */
    private final List<Slide> slides = new LinkedList<>();

    public void addSlide(Slide slide) {
        slides.add(slide);
    }

    public List<Slide> getSlides() {
        return slides;
    }
}
