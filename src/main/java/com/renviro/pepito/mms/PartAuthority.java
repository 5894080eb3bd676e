package com.renviro.pepito.mms;

import android.net.Uri;

import com.renviro.pepito.providers.PersistentBlobProvider;

public class PartAuthority {

    /**
     * True for uris of content already copied into the app (PersistentBlobProvider).
     */
    public static boolean isLocalUri(Uri uri) {
        return PersistentBlobProvider.isAuthority(uri);
    }
}
