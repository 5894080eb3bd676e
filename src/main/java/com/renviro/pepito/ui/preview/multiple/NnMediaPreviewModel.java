/*
 * Classifies MIME type strings by prefix. Image and video types count as previewable, while audio,
 * any application type and text/plain count as shown without a preview. Null matches neither.
 */
package com.renviro.pepito.ui.preview.multiple;

import android.content.Context;

public class NnMediaPreviewModel implements IContractNnMediaPreview.Model {
    private static final String TAG = NnMediaPreviewModel.class.getSimpleName();

    private IContractNnMediaPreview.Presenter presenter;
    private Context mContext;

    public NnMediaPreviewModel(IContractNnMediaPreview.Presenter presenter, Context contex) {
        this.presenter = presenter;
        this.mContext = contex;
    }

    @Override
    public boolean isContentTypeSupported(final String contentType) {
        return contentType != null && (contentType.startsWith("image/") || contentType.startsWith("video/"));
    }

    @Override
    public boolean isNotPreviewContentTypeSupported(final String contentType) {
        // startsWith also accepts parameterised forms, such as "text/plain; charset=utf-8".
        return contentType != null && (contentType.startsWith("audio/") || contentType.startsWith("application/") || contentType.startsWith("text/plain"));
    }
}
