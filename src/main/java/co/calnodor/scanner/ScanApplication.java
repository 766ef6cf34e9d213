/*
 * Holds process-wide state for a document scanner: static bitmaps and image paths that screens
 * hand to each other, a lazily created polygon detection engine, and camera frame dimensions.
 * onCreate sets up crash reporting, the shared context, the engine and the database, in that
 * order. Each bitmap setter keeps a new bitmap of its own and recycles the one it replaces.
 * recycleBmp frees all of them at once.
 */
package co.calnodor.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import co.calnodor.scanner.common.db.DBManager;

import com.camscanner.polygondetect.PolygonDetectEngineInterface;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;

public class ScanApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ScanApplication";
    /**
     * Created on the first call to getDetectionEngine and reused after that for the life of the
     * process.
     */
    private static PolygonDetectEngineInterface gDetectionEngine;

    /**
     * Getters return these instances directly, not copies, so a caller must not use one after the
     * matching setter or recycleBmp has recycled it.
     */
    public static Bitmap gBmpOrg = null, gBmpSource = null, gBmpSourceTemp = null, gBmpAreaTemp = null;

    /**
     * gBmpCrop is the full crop; gBmpCropResize is derived from it and is halved in each dimension
     * when the crop has at least 1024*1024 pixels.
     */
    public static Bitmap gBmpCrop = null, gBmpCropResize = null, gBmpCropResizeTemp = null;

    /**
     * Default frame size, kept until getBackCameraResolutionInMp overwrites it with the largest
     * back-camera picture size.
     */
    public  static int g_nFrameWidth		= 2000;
    public  static int g_nFrameHeight		= 2000;

   public static String gImagePath, gCropImagePath;
    public static Context gContext;

    public static boolean g_bReset = false;

    public static ImageView ivMagLeft, ivMagRight;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts before the rest of the setup so that failures in those later
        // steps are reported.
        Fabric.with(this, new Crashlytics());

        // Assigned only when still null; DBManager.init below reads this context, so this step
        // must come first.
        if(gContext == null){
            gContext = getApplicationContext();
        }
        // Creates the detection engine now rather than on the first detection request.
        getDetectionEngine();

        DBManager.init(gContext);

        // Starts as an empty string rather than null, so getCropImagePath returns a non-null value
        // before any crop path is set.
        gCropImagePath = "";

        trackCrashes();
        enableStrictMode();
        alwaysShowOverflowButton();
        checkLanguages();
    }

    /**
     * Returns nothing; it checks every back-facing camera and writes its largest supported picture
     * size into the frame fields. maxRes carries over between cameras, so with two back cameras
     * the largest size across both wins, and with none the defaults stay.
     */
    public void getBackCameraResolutionInMp() {
        int noOfCameras = Camera.getNumberOfCameras();
        // Starting at -1 means the first listed size is always taken.
        long maxRes = -1;
        for (int i = 0; i < noOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // Camera.open takes the camera exclusively, so it is released once that camera's
                // sizes have been read.
                Camera camera = Camera.open(i);
                Camera.Parameters cameraParams = camera.getParameters();

                for (int j = 0; j < cameraParams.getSupportedPictureSizes().size(); j++) {
                    long pixelCountTemp = cameraParams.getSupportedPictureSizes().get(j).width *
                            cameraParams.getSupportedPictureSizes().get(j).height;
                    if (pixelCountTemp > maxRes) {
                        maxRes = pixelCountTemp;
                        // The picture width goes into the height field and the height into the
                        // width field: a 4160x3120 size gives g_nFrameHeight 4160 and
                        // g_nFrameWidth 3120.
                        g_nFrameHeight = cameraParams.getSupportedPictureSizes().get(j).width;
                        g_nFrameWidth = cameraParams.getSupportedPictureSizes().get(j).height;
                    }
                }
                camera.release();
            }
        }
    }

    /**
     * A null argument is ignored and the current original is kept; if the copy runs out of memory,
     * gBmpOrg is left null.
     */
    public static void setOrgBitmap(Bitmap bmpOrg) {
        if(bmpOrg != null) {
            if (gBmpOrg != null){
                gBmpOrg.recycle();
                gBmpOrg = null;
            }

            try {
                gBmpOrg = bmpOrg.copy(Bitmap.Config.ARGB_8888, false);
            } catch (OutOfMemoryError o){

            }
        }
    }

    public static Bitmap getOrgBitmap() {
        return gBmpOrg;
    }

    /**
     * Unlike setOrgBitmap, the old source is recycled before the null check, so passing null
     * clears it.
     */
    public static void setBitmap(Bitmap btp){
        if (gBmpSource != null) {
            gBmpSource.recycle();
            gBmpSource = null;
        }
        if(btp != null) {
            try {
                gBmpSource = btp.copy(Bitmap.Config.ARGB_8888, false);
            } catch (OutOfMemoryError o) {

            }
        }
    }

    public static Bitmap getBitmap(){
        return gBmpSource;
    }

    /**
     * Recycles and nulls all seven shared bitmaps, then asks the VM to collect; any bitmap
     * obtained earlier from a getter can no longer be used.
     */
    public static void recycleBmp(){
        if (gBmpSource != null) {
            gBmpSource.recycle();
            gBmpSource = null;
        }
        if (gBmpSourceTemp != null) {
            gBmpSourceTemp.recycle();
            gBmpSourceTemp = null;
        }
        if (gBmpAreaTemp != null) {
            gBmpAreaTemp.recycle();
            gBmpAreaTemp = null;
        }

        if (gBmpCrop != null) {
            gBmpCrop.recycle();
            gBmpCrop = null;
        }
        if (gBmpCropResize != null) {
            gBmpCropResize.recycle();
            gBmpCropResize = null;
        }
        if (gBmpCropResizeTemp != null) {
            gBmpCropResizeTemp.recycle();
            gBmpCropResizeTemp = null;
        }
        if (gBmpOrg != null) {
            gBmpOrg.recycle();
            gBmpOrg = null;
        }

        System.gc();
    }

    /**
     * This is the only shared copy made mutable, so it can be drawn on; a null argument throws
     * NullPointerException.
     */
    public static void setBitmapTemp(Bitmap btp) {
        if (gBmpSourceTemp != null) {
            gBmpSourceTemp.recycle();
            gBmpSourceTemp = null;
        }
        gBmpSourceTemp = btp.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap getBitmapTemp() {
        return gBmpSourceTemp;
    }

    /**
     * Takes ownership of btp: after it is copied, the caller's bitmap is recycled.
     */
    public static void setBitmapArea(Bitmap btp) {
        if (gBmpAreaTemp != null) {
            gBmpAreaTemp.recycle();
            gBmpAreaTemp = null;
        }
        gBmpAreaTemp = btp.copy(Bitmap.Config.ARGB_8888, false);

        btp.recycle();
    }

    public static Bitmap getBitmapArea() {
        return gBmpAreaTemp;
    }

    /**
     * Also consumes bmpCrop by recycling it at the end; out-of-memory errors are not caught here
     * and reach the caller.
     */
    public static void setCropBitmap(Bitmap bmpCrop) throws NullPointerException, OutOfMemoryError{

        if (gBmpCrop != null) {
            gBmpCrop.recycle();
            gBmpCrop = null;
        }

        if(bmpCrop != null) {
            gBmpCrop = bmpCrop.copy(Bitmap.Config.ARGB_8888, false);

            int width = gBmpCrop.getWidth();
            int height = gBmpCrop.getHeight();

            if (gBmpCropResize != null) {
                gBmpCropResize.recycle();
                gBmpCropResize = null;
            }

            // The threshold is 1,048,576 pixels: a 2000x1500 crop (3,000,000) is scaled to
            // 1000x750, while 1000x1000 is copied at full size.
            if (width * height < 1024 * 1024) {
                gBmpCropResize = bmpCrop.copy(Bitmap.Config.ARGB_8888, false);
            } else {
                gBmpCropResize = Bitmap.createScaledBitmap(bmpCrop, width / 2, height / 2, false);
            }

            // Recycled only after both derived bitmaps exist, because the copy and
            // createScaledBitmap read from it.
            bmpCrop.recycle();
        }
    }

    public static Bitmap getCropBitmap() {
        return gBmpCrop;
    }

    /**
     * Replaces only the resized bitmap and leaves gBmpCrop as it is; a null argument throws
     * NullPointerException.
     */
    public static void setCropResizeBmp(Bitmap resizeBmp) {
        if (gBmpCropResize != null) {
            gBmpCropResize.recycle();
            gBmpCropResize = null;
        }

        gBmpCropResize = resizeBmp.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static Bitmap getCropResizeBmp() {
        return gBmpCropResize;
    }

    public static Bitmap getCropResizeBmpTemp() {
        return gBmpCropResizeTemp;
    }

    public static void setCropResizeBmpTemp(Bitmap tmp) {
        if (gBmpCropResizeTemp != null) {
            gBmpCropResizeTemp.recycle();
            gBmpCropResizeTemp = null;
        }

        gBmpCropResizeTemp = tmp.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static void setImagePath(String imagePath){
        gImagePath = imagePath;
    }

    public static String getImagePath(){
        return gImagePath;
    }

    public static void setCropImagePath(String filepath) {
        gCropImagePath = filepath;
    }

    public static String getCropImagePath(){
        return gCropImagePath;
    }

    /**
     * CreateEngine runs on the first call only; later calls return the same instance.
     */
    public static PolygonDetectEngineInterface getDetectionEngine(){
        if(gDetectionEngine == null){
            gDetectionEngine = new PolygonDetectEngineInterface();
            gDetectionEngine.CreateEngine();
        }
        return gDetectionEngine;
    }

    private void checkLanguages() {
    }

    private void trackCrashes() {

        String sourceName = "";
        if (sourceName.contains("playstore")) {
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void enableStrictMode() {
    }

    //this function is for showing menu overflow button icon in actionbar
    private void alwaysShowOverflowButton(){

        // Setting this private field to false makes the device report no hardware menu key. If the
        // field is missing or inaccessible, the exception is swallowed and the menu keeps its
        // default behavior.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }

}
