/*
 * Stores blobs as files in the app-private "blobs" directory, each named by a random UUID, and
 * maps them to content uris whose path carries the MIME type's two halves followed by the id.
 * create writes the file and builds the uri, getStream reopens the file named by the uri's last
 * segment, and getMimeType rebuilds the type from the first two segments.
 */
package com.renviro.pepito.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.renviro.pepito.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Copies shared content into the app's private storage so it stays readable after the sharing
 * app's grant ends. Its uris look like content://com.renviro.pepito.blob/image/jpeg/&lt;id&gt;.
 */
public class PersistentBlobProvider {

    public static final String AUTHORITY = "com.renviro.pepito.blob";

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    private static final String BLOB_DIRECTORY = "blobs";

    /**
     * Created lazily under the class lock; the context plays no part in construction.
     */
    private static PersistentBlobProvider instance;

    public static synchronized PersistentBlobProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PersistentBlobProvider();
        }
        return instance;
    }

    /**
     * Copies the stream to a new blob and closes it. fileName and fileSize are not kept.
     */
    public Uri create(Context context, InputStream input, String mimeType, String fileName, Long fileSize)
            throws IOException {
        String id = UUID.randomUUID().toString();

        try (InputStream in = input;
             OutputStream out = new FileOutputStream(getFile(context, id))) {
            Util.copy(in, out);
        }

        // A null type, or one without a slash, falls back to application/octet-stream. The split
        // limit of 2 keeps any further slashes in the subtype, so "image/jpeg" gives [image, jpeg]
        // and a path of /image/jpeg/<id>.
        String[] type = (mimeType != null && mimeType.contains("/") ? mimeType : DEFAULT_MIME_TYPE).split("/", 2);
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(type[0])
                .appendPath(type[1])
                .appendPath(id)
                .build();
    }

    public InputStream getStream(Context context, Uri uri) throws IOException {
        // Only the id segment is used to find the file; the type segments are not checked.
        return new FileInputStream(getFile(context, uri.getLastPathSegment()));
    }

    public static boolean isAuthority(Uri uri) {
        return uri != null && AUTHORITY.equals(uri.getAuthority());
    }

    public static String getMimeType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(0) + "/" + segments.get(1);
    }

    private static File getFile(Context context, String id) {
        return new File(context.getDir(BLOB_DIRECTORY, Context.MODE_PRIVATE), id);
    }
}
