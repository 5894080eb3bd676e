/*
 * Defines the three roles of the multi-file media preview screen. The view opens the gallery,
 * shows messages and accepts new Uris. The presenter decides whether adding is allowed and which
 * picked Uris go in, and the model classifies MIME types for the presenter.
 */
package com.renviro.pepito.ui.preview.multiple;

import android.content.ClipData;
import android.net.Uri;

import com.renviro.pepito.ui.preview.multiple.adapter.minipreview.NnMediaPreviewMiniItem;

import java.util.List;

public interface IContractNnMediaPreview {

    interface View {

        void openGallery();

        void showSnackBar(int msg);

        void showToast(int msg);

        void addClipDataItemsToAdapter(List<Uri> uriList);

    }

    interface Presenter {

        boolean isContentTypeSupported(String contentType);

        boolean isNotPreviewContentTypeSupported(String contentType);

        /**
         * filesCount is the number of items already shown, which the presenter checks against its
         * ten-item limit.
         */
        void tryAdd(int filesCount);

        void tryAddClipData(List<NnMediaPreviewMiniItem> listMiniItem, ClipData clipData);

        void tryAddOneClipData(List<NnMediaPreviewMiniItem> listMiniItem, Uri uriAddToSend);
    }

    interface Model {

        boolean isContentTypeSupported(String contentType);

        boolean isNotPreviewContentTypeSupported(String contentType);

    }

}
