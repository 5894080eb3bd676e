package com.renviro.pepito.ui.preview.multiple.adapter.minipreview;

import android.net.Uri;

/**
 * One mini of the preview strip: the medium's Uri and MIME type, and whether it is selected.
 */
public class NnMediaPreviewMiniItem {

    private final Uri    uri;
    private final String type;
    private boolean      selected;

    public NnMediaPreviewMiniItem(Uri uri, String type) {
        this.uri  = uri;
        this.type = type;
    }

    public Uri getUri() {
        return uri;
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
