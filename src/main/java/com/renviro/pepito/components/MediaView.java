package com.renviro.pepito.components;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renviro.pepito.mms.GlideRequests;
import com.renviro.pepito.util.MediaUtil;

/**
 * Shows an image, or the first frame of a video, in one ImageView.
 */
public class MediaView extends FrameLayout {

    private final ImageView imageView;

    private GlideRequests glideRequests;

    public MediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads image and video types; other types leave the view empty. window, size and autoplay
     * are not used.
     */
    public void set(@NonNull GlideRequests glideRequests, @NonNull Window window, @NonNull Uri source,
                    @NonNull String mediaType, long size, boolean autoplay) {
        if (MediaUtil.isImageType(mediaType) || MediaUtil.isVideoType(mediaType)) {
            this.glideRequests = glideRequests;
            glideRequests.load(source).into(imageView);
        }
    }

    /**
     * Cancels the last load and empties the view.
     */
    public void cleanup() {
        if (glideRequests != null) {
            glideRequests.clear(imageView);
        }
        imageView.setImageDrawable(null);
    }
}
