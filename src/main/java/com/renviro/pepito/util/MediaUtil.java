/*
 * Finds and classifies MIME types. getMimeType tries the blob provider, then the content resolver,
 * then the file extension, and it moves on to the next source whenever one has no answer. The
 * is...Type checks test only the type's top-level prefix.
 */
package com.renviro.pepito.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.renviro.pepito.providers.PersistentBlobProvider;

import java.util.Locale;

public class MediaUtil {

    /**
     * The MIME type of a uri: the one a blob uri carries, the content resolver's for content
     * uris, else the one of the file extension. Null when none is known.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (uri == null) return null;

        // Blob uris are answered from PersistentBlobProvider before the resolver is asked.
        if (PersistentBlobProvider.isAuthority(uri)) {
            return PersistentBlobProvider.getMimeType(uri);
        }

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = context.getContentResolver().getType(uri);
            // A null from the resolver falls through to the extension lookup.
            if (type != null) return type;
        }

        return getMimeTypeFromExtension(uri.getLastPathSegment());
    }

    private static String getMimeTypeFromExtension(String fileName) {
        if (fileName == null) return null;

        // lastIndexOf takes only the final extension, so "clip.tar.gz" gives "gz".
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return null;

        // Locale.US keeps lowercasing stable under locales such as Turkish, so "JPG" always
        // becomes "jpg".
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean isImageType(String contentType) {
        // Null-safe. It matches by prefix, so "image/png" counts as an image type.
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isVideoType(String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }

    public static boolean isAudioType(String contentType) {
        return contentType != null && contentType.startsWith("audio/");
    }
}
