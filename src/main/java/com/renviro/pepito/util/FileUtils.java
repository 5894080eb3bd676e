package com.renviro.pepito.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;

public class FileUtils {

    /**
     * The display name of a content uri, or the last path segment of a file uri.
     *
     * @throws IOException when no name can be found
     */
    public static String getFileNameFromUri(Context context, Uri uri) throws IOException {
        String name = null;

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            name = uri.getLastPathSegment();
        }

        if (name == null) {
            throw new IOException("No file name for " + uri);
        }
        return name;
    }
}
