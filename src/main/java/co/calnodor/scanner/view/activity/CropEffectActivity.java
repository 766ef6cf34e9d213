/*
 * Straightens a user-chosen quadrilateral of a photo with the detection engine and plays a
 * ten-frame animation of the crop before it opens the scan result screen. onCreate reads the
 * intent and the shared temp bitmap in initVariable. initUI then converts that bitmap to a BGR
 * matrix, computes the final crop into m_bmpResult and starts a worker thread. That thread renders
 * frames from m_matSource and m_ptDst, posts each frame to the image view and progress bar, and
 * after the tenth hands m_bmpResult to ScanResultActivity. An OK result from that screen is passed
 * back to this screen's caller.
 */
package co.calnodor.scanner.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.model.materialprogressbar.MaterialProgressBar;
import co.calnodor.scanner.view.activity.main.MainActivity;
import co.calnodor.scanner.view.language.OCRSelectActivity;

import com.camscanner.polygondetect.DetectionResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CropEffectActivity extends BaseActivity
{
    private ImageView m_ivCropEffect;
    private MaterialProgressBar m_pbState;
    /**
     * m_bmpSource is a private copy of the shared temp bitmap and is recycled once it is converted
     * to m_matSource; m_bmpResult holds the final crop that is handed on to the next screen.
     */
    private Bitmap m_bmpSource, m_bmpResult;
    private Document m_curDoc;
    /**
     * Built from the crop points and the rect; the same instance feeds the full crop, the
     * frame-array call and every frame.
     */
    private DetectionResult m_detectionResult;
    private Rect m_Rect;
    private PointF[] m_ptCrop;
    /**
     * Ten rows of four points, one row per animation frame; initVariable replaces every row with
     * zeroed points before the engine sees them.
     */
    private PointF[][] m_ptDst = new PointF[10][4];
    private Bitmap m_bmpFirst;
    /**
     * The size of the rect stored with the crop points, and the size of the view area used for
     * scaling; each is 0 when its extra is missing.
     */
    private int m_rectWidth, m_rectHeight, m_viewWidth, m_viewHeight;
    /**
     * BGR copy of the source that initUI and the frame thread share; the thread releases it after
     * the last frame.
     */
    private Mat m_matSource;
    /**
     * Fit-inside factor from source pixels to the view area, set in initVariable.
     */
    private float m_scale;
    private String mLanguage;
    private OCRSelectActivity.LayoutKind mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_effect);
        // initVariable must run first, because initUI reads m_bmpSource, m_detectionResult and
        // m_scale, which it sets. initUI still runs after initVariable fails, and its null check
        // on m_bmpSource handles that case.
        initVariable();
        initUI();
    }

    void initVariable()
    {
        mLayout = (OCRSelectActivity.LayoutKind) getIntent().getSerializableExtra("column");
        mLanguage = getIntent().getStringExtra("language");
        m_curDoc = (Document) getIntent().getSerializableExtra("document");
        m_rectWidth = getIntent().getIntExtra("width", 0);
        m_rectHeight = getIntent().getIntExtra("height", 0);
        m_viewWidth = getIntent().getIntExtra("viewWidth", 0);
        m_viewHeight = getIntent().getIntExtra("viewHeight", 0);
        String strCropPoints = getIntent().getStringExtra("cropPoints");
        Bitmap bitmap = ScanApplication.getBitmapTemp();
        if (bitmap != null)
        {
            try {
                // The temp bitmap is copied as a mutable bitmap with the same config, so recycling
                // m_bmpSource later leaves the shared one alone.
                m_bmpSource = bitmap.copy(bitmap.getConfig(), true);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                Toast.makeText(CropEffectActivity.this, "Not enough Memory. Please clean and retry.", Toast.LENGTH_LONG).show();
                goToMainActivity();
                return;
            }
            if (m_bmpSource != null)
            {
                m_detectionResult = new DetectionResult();
                Gson mGson = new Gson();
                // The crop points arrive as a JSON array of PointF objects and are stored with a
                // rect running from (0,0) to width by height.
                m_ptCrop = mGson.fromJson(strCropPoints, new TypeToken<PointF[]>() {}.getType());
                m_Rect = new Rect(0, 0, m_rectWidth, m_rectHeight);
                m_detectionResult.saveDetectInfo(m_ptCrop, m_Rect);
                float widthScale = (float) m_viewWidth / m_bmpSource.getWidth();
                float heightScale = (float) m_viewHeight / m_bmpSource.getHeight();
                // The smaller factor keeps the whole image inside the view. A 2160x2880 bitmap in
                // a 1080x1920 view gives 0.5 and 0.667, so the scale is 0.5 and the frames are
                // 1080x1440.
                m_scale = Math.min(widthScale, heightScale);

                for (int i = 0; i < 10; i++) {
                    m_ptDst[i] = new PointF[4];
                    for (int j = 0; j < 4; j++) {
                        m_ptDst[i][j] = new PointF();
                        m_ptDst[i][j].x = 0.0f;
                        m_ptDst[i][j].y = 0.0f;
                    }
                }
            } else {
                Toast.makeText(CropEffectActivity.this, "Can't read Image. Please try again", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(CropEffectActivity.this, "Can't read Image. Please input valid image.", Toast.LENGTH_LONG).show();
            goToMainActivity();
        }
    }

    void initUI()
    {
        m_ivCropEffect = (ImageView) findViewById(R.id.iv_cropEffect);
        m_pbState = (MaterialProgressBar) findViewById(R.id.pb_cropState);
        // Ten steps, one per animation frame; the frame thread sets 1 through 10.
        m_pbState.setMax(10);

        try {
            if (m_bmpSource != null)
            {
                // The engine works on 3-channel BGR, so the RGBA bitmap is read into a 4-channel
                // matrix and then converted.
                m_matSource = new Mat(m_bmpSource.getHeight(), m_bmpSource.getWidth(), CvType.CV_8UC3);
                Mat matSrc_tmp = new Mat(m_bmpSource.getHeight(), m_bmpSource.getWidth(), CvType.CV_8UC4);
                Utils.bitmapToMat(m_bmpSource, matSrc_tmp, false);
                Imgproc.cvtColor(matSrc_tmp, m_matSource, Imgproc.COLOR_RGBA2BGR);
                // The bitmap is recycled here and must not be read again; from this point only
                // m_matSource carries the image.
                matSrc_tmp.release();m_bmpSource.recycle();
                // The full crop runs on a clone, so m_matSource stays uncut for the frame thread.
                Mat matSrc = m_matSource.clone();
                Mat mat = new Mat(matSrc.rows(), matSrc.cols(), CvType.CV_8UC3);
                ScanApplication.getDetectionEngine().cropPerspective(matSrc.getNativeObjAddr(), m_detectionResult);
                Imgproc.cvtColor(matSrc, mat, Imgproc.COLOR_BGR2RGBA);
                // The bitmap takes its size from mat after the conversion, so it follows whatever
                // size cropPerspective leaves in matSrc.
                m_bmpResult = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mat, m_bmpResult);
                matSrc.release();
                mat.release();
                startFrameThread();
            } else {
                Toast.makeText(CropEffectActivity.this, "Sorry, Cannot continue operation, please try again.", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (OutOfMemoryError | CvException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    e.printStackTrace();
                    System.gc();
                    Toast.makeText(CropEffectActivity.this, "Sorry, Cannot continue operation, please try again.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    void goToMainActivity()
    {
        Intent intent = new Intent(CropEffectActivity.this, MainActivity.class);
        // These flags clear the current task, so the main screen becomes its only activity and
        // back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    void startFrameThread()
    {
        // Frames are rendered off the UI thread; each view update and the final screen change are
        // posted back through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Mat matSrc = m_matSource;
                    // Passes the uncropped source, the detection result and the whole 10x4 point
                    // array; the loop below then hands the engine one row per frame.
                    ScanApplication.getDetectionEngine().getPerspectiveArray(matSrc.getNativeObjAddr(), m_detectionResult, m_ptDst);
                    Mat resizeMat = new Mat();
                    Size sz = new Size(matSrc.cols() * m_scale, matSrc.rows()  * m_scale);
                    // A zero scale gives a 0x0 size, for example when the view size extras are
                    // missing and default to 0. That path releases the source and closes the
                    // screen instead of resizing.
                    if ((sz.width > 0f && sz.height > 0f) || sz.area() > 0f)
                        Imgproc.resize(matSrc, resizeMat, sz);
                    else
                    {
                        matSrc.release();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CropEffectActivity.this, "Please select region to crop", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                        return;
                    }

                    for(int i = 0; i < 10; i++) {
                        // Each frame starts from a fresh clone of the resized image, so frames
                        // never draw over one another.
                        final Mat matWork = resizeMat.clone();
                        // Row i of m_ptDst goes in together with the frame index i and the view
                        // size.
                        ScanApplication.getDetectionEngine().actCropPerspective(matWork.getNativeObjAddr(), m_detectionResult, m_ptDst[i], i, m_viewWidth, m_viewHeight);
                        Mat mat = new Mat(matWork.rows(), matWork.cols(), CvType.CV_8UC3);
                        Imgproc.cvtColor(matWork, mat, Imgproc.COLOR_BGR2RGB);
                        final Bitmap bmpFinal = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
                        // matToBitmap takes the 3-channel RGB matrix and fills the ARGB_8888
                        // bitmap from it.
                        Utils.matToBitmap(mat, bmpFinal);
                        matWork.release();
                        mat.release();
                        // The loop variable is copied into a final local so the posted Runnable
                        // can read it; progress shows i + 1, so it runs from 1 to 10.
                        final int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_ivCropEffect.setImageBitmap(bmpFinal);
                                m_pbState.setProgress(finalI + 1);
                            }
                        });
                        // After the tenth frame is posted, the final crop from initUI goes to the
                        // next screen, not this frame.
                        if (i == 9)
                            startOCRActivity(m_bmpResult);
                    }
                    resizeMat.release();
                    // The source matrix is released only once all ten frames are done; no later
                    // step in this thread reads it.
                    m_matSource.release();
                } catch (OutOfMemoryError e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CropEffectActivity.this, "Sorry, Cannot get Crop Image. Please try again.", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the frame thread. The bitmap is stored in ScanApplication there, and only the
     * activity start is posted to the UI thread.
     */
    void startOCRActivity(Bitmap bmpCrop)
    {
        try {
            ScanApplication.setCropBitmap(bmpCrop);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(CropEffectActivity.this, ScanResultActivity.class);
                    // The document, language and layout read in initVariable pass through
                    // unchanged.
                    intent.putExtra("document", m_curDoc);
                    intent.putExtra("language", mLanguage);
                    intent.putExtra("column", mLayout);
                    // REQUEST_SCAN_RESULT is handled in onActivityResult.
                    startActivityForResult(intent, Constant.REQUEST_SCAN_RESULT);
                }
            });
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            System.gc();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CropEffectActivity.this, "Sorry, Cannot continue operation.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            System.gc();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CropEffectActivity.this, "Sorry, Cannot continue operation.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent resultIntent;
        switch( requestCode )
        {
            case Constant.REQUEST_SCAN_RESULT :
                // On RESULT_OK, parent and name are copied back under the same keys; any result
                // closes this screen.
                if( resultCode == Activity.RESULT_OK)
                {
                    resultIntent = new Intent();
                    resultIntent.putExtra("parent", data.getStringExtra("parent"));
                    resultIntent.putExtra("name", data.getStringExtra("name"));
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                finish();
                break;
            default : break;
        }
    }

}
