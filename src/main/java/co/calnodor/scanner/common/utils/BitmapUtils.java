/*
 * Decodes an image from a content or file uri at a reduced size by reading it twice. The first
 * pass reads only its bounds; the second reads the pixels with a sample size chosen from those
 * bounds.
 */
package co.calnodor.scanner.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import co.calnodor.scanner.ScanApplication;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Decodes the image at uri, halved as often as it takes to fit in the frame size of
     * ScanApplication. Null when it can't be read or decoded.
     */
    public static Bitmap decodeUri(Context context, Uri uri) {
        try {
            BitmapFactory.Options op = new BitmapFactory.Options();
            // Only the size is read into outWidth and outHeight; no pixels are decoded.
            op.inJustDecodeBounds = true;
            decode(context, uri, op);
            op.inSampleSize = 1;
            // A 4000 x 3000 image in a 1080 x 1920 frame: 4000 > 1080 at sizes 1 and 2, so 4 is
            // picked, giving 1000 x 750.
            while (op.outWidth / op.inSampleSize > ScanApplication.g_nFrameWidth
                    || op.outHeight / op.inSampleSize > ScanApplication.g_nFrameHeight) {
                op.inSampleSize *= 2;
            }
            op.inJustDecodeBounds = false;
            op.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return decode(context, uri, op);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options op) throws IOException {
        // Opens a fresh stream on each call, since the bounds pass has used up the first one.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, op);
        } finally {
            in.close();
        }
    }
}
