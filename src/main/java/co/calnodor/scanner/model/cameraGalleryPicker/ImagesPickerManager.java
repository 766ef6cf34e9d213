package co.calnodor.scanner.model.cameraGalleryPicker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import co.calnodor.scanner.common.Constant;

/**
 * Opens the system's image picker and reads its answer.
 */
public class ImagesPickerManager {

    public static void startPicker(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, Constant.RESULT_LOAD_IMAGE);
    }

    /**
     * The picked image for the picker's own request, or null for any other result.
     */
    public static GalleryImage handlePickerResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Constant.RESULT_LOAD_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new GalleryImage(data.getData());
    }
}
