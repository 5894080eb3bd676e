package com.renviro.pepito.mms;

import com.renviro.pepito.util.MediaUtil;

/**
 * Size limits for media sent through the server.
 */
public final class MediaConstraints {

    private static final long MB = 1024 * 1024;

    private MediaConstraints() {
    }

    public static MediaConstraints getPushMediaConstraints() {
        return new MediaConstraints();
    }

    /**
     * Largest size in bytes: 6 MB for images, 100 MB for everything else.
     */
    public long getMaxSize(String mimeType) {
        return MediaUtil.isImageType(mimeType) ? 6 * MB : 100 * MB;
    }
}
