/*
 * Enforces a limit of ten media items and removes duplicates before the view adds picked Uris.
 * tryAdd either shows the limit message or opens the gallery. Both add methods seed a map with the
 * Uris already shown, then add picks that are not yet present. They pass on only those that fit
 * under ten and show the limit message when the picks push the total past it. Every method does
 * nothing, or returns false, once the view is null.
 */
package com.renviro.pepito.ui.preview.multiple;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;

import com.renviro.pepito.R;
import com.renviro.pepito.ui.preview.multiple.adapter.minipreview.NnMediaPreviewMiniItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NnMediaPreviewPresenter implements IContractNnMediaPreview.Presenter {
    private static final String TAG = NnMediaPreviewPresenter.class.getSimpleName();

    private IContractNnMediaPreview.View view;
    private IContractNnMediaPreview.Model model;
    private Context mContext;

    public NnMediaPreviewPresenter(IContractNnMediaPreview.View view, Context context) {
        this.view = view;
        this.model = new NnMediaPreviewModel(this, context);
        mContext = context;
    }

    @Override
    public boolean isContentTypeSupported(String contentType) {
        return view != null ? model.isContentTypeSupported(contentType) : false;
    }

    @Override
    public boolean isNotPreviewContentTypeSupported(String contentType) {
        return view != null ? model.isNotPreviewContentTypeSupported(contentType) : false;
    }

    @Override
    public void tryAdd(int filesCount) {
        if (view != null) {
            // Only a count of exactly 10 blocks the picker, and any other count opens it.
            if (filesCount == 10) {
                view.showSnackBar(R.string.msg_maxFilesAdd);
            } else {
                view.openGallery();
            }
        }
    }

    @Override
    public void tryAddClipData(List<NnMediaPreviewMiniItem> listMiniItem, ClipData clipData) {
        if (view != null) {

            // Dedupe against the current items and keep at most 10 in total
            HashMap<Uri, Uri> mapUris = new HashMap<>();
            List<Uri> urisToInsert = new ArrayList<>();
            for (NnMediaPreviewMiniItem item : listMiniItem) {
                mapUris.put(item.getUri(), item.getUri());
            }
            // Example: with 8 items shown and 4 new distinct picks, the map grows to 9 and 10, and
            // both of those are inserted. At 11 and 12 nothing more is inserted, so the limit
            // message shows and 2 Uris are added. Picks already shown, or repeated within the
            // clip, do not count.
            for (int i = 0; i < clipData.getItemCount(); i++) {
                if (!mapUris.containsKey(clipData.getItemAt(i).getUri())) {
                    mapUris.put(clipData.getItemAt(i).getUri(), clipData.getItemAt(i).getUri());
                    if (mapUris.size() <= 10) {
                        urisToInsert.add(clipData.getItemAt(i).getUri());
                    }
                }
            }
            if (mapUris.size() > 10) {
                view.showSnackBar(R.string.msg_maxFilesAdd);
            }

            if (!urisToInsert.isEmpty())
                view.addClipDataItemsToAdapter(urisToInsert);
        }
    }

    @Override
    public void tryAddOneClipData(List<NnMediaPreviewMiniItem> listMiniItem, Uri uriAddToSend) {
        if (view != null) {

            HashMap<Uri, Uri> mapUris = new HashMap<>();
            List<Uri> urisToInsert = new ArrayList<>();
            for (NnMediaPreviewMiniItem item : listMiniItem) {
                mapUris.put(item.getUri(), item.getUri());
            }
            // With 10 items shown, a new Uri makes the map 11, so nothing is inserted and the
            // limit message shows. A Uri already present adds nothing and shows no message.
            if (!mapUris.containsKey(uriAddToSend)) {
                mapUris.put(uriAddToSend, uriAddToSend);
                if (mapUris.size() <= 10) {
                    urisToInsert.add(uriAddToSend);
                }
            }
            if (mapUris.size() > 10) {
                view.showSnackBar(R.string.msg_maxFilesAdd);
            }

            if (!urisToInsert.isEmpty())
                view.addClipDataItemsToAdapter(urisToInsert);
        }
    }

}
