/*
 * All three public methods run the same lookup, getPath.
 */
package co.calnodor.scanner.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns an image's content or file uri into its file path; null when the uri has none.
 */
public class RealPathUtil {

    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
        return getPath(context, uri);
    }

    private static String getPath(Context context, Uri uri) {
        // A file uri already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other uris are asked for the MediaStore DATA column of their first row. No cursor or no
        // row gives null, and a provider without that column makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            // Closed in finally, also when the lookup throws.
            cursor.close();
        }
    }
}
