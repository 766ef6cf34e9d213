/*
 * Wraps a picked image's uri and looks up its file path on demand through RealPathUtil, using the
 * application context; the result is null when the uri has no file path.
 */
package co.calnodor.scanner.model.cameraGalleryPicker;

import android.net.Uri;

import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.utils.RealPathUtil;

/**
 * An image the user picked.
 */
public class GalleryImage {

    private final Uri mUri;

    public GalleryImage(Uri uri) {
        mUri = uri;
    }

    public String getImagePath() {
        return RealPathUtil.getRealPathFromURI_API19(ScanApplication.gContext, mUri);
    }
}
