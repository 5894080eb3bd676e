/*
 * Returns the media item at a position and pauses the one at a position.
 */
package com.renviro.pepito.ui.preview.multiple.adapter;

public interface NnMediaItemAdapter {
    NnMediaItem getMediaItemFor(int position);

    void pause(int position);
}
