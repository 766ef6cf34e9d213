package co.calnodor.scanner.common.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class ImageUtil {

    /**
     * Writes the bitmap as a JPEG into the TextScanner folder, as TextUtil does for text. Returns
     * its path, or "-1" when it can't be written.
     */
    public static String saveImage(Bitmap bitmap) {
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "TextScanner");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String nowTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + new Random().nextInt(100000);
        File imageFile = new File(folder, "IMG_" + nowTimeStamp + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return "-1";
        }
        return imageFile.getPath();
    }

    /**
     * Returns a new bitmap turned by degrees clockwise.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
