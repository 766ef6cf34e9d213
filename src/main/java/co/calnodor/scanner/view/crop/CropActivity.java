/*
 * Lets the user mark a quadrilateral on the bitmap held by ScanApplication and hands it to the OCR
 * language screen. A CropView shows the bitmap and keeps four corners as fractions of the image,
 * moving one while it is dragged. Next turns the corners into a crop width and height in image
 * pixels, stores them as JSON on the document and starts OCRSelectActivity for a result. A
 * successful result closes this screen as well.
 */
package co.calnodor.scanner.view.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.activity.BaseActivity;
import co.calnodor.scanner.view.language.OCRSelectActivity;

import com.google.gson.Gson;

/**
 * Shows the image of ScanApplication.getBitmap() with four corners the user drags. Next hands the
 * corners on to the language screen.
 */
public class CropActivity extends BaseActivity implements View.OnClickListener {

    private Document m_curDoc;
    private Bitmap m_bmpSource;
    private CropView m_cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        m_curDoc = (Document) getIntent().getSerializableExtra("document");
        m_bmpSource = ScanApplication.getBitmap();
        // Without a bitmap the screen closes; the return keeps the rest of onCreate from using it.
        if (m_bmpSource == null) {
            Toast.makeText(this, "Can't read Image. Please input valid image.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        m_cropView = new CropView(this);
        m_cropView.setImageBitmap(m_bmpSource);
        ((ViewGroup) findViewById(R.id.crop_container)).addView(m_cropView);
        findViewById(R.id.btn_crop_back).setOnClickListener(this);
        findViewById(R.id.btn_crop_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_crop_back) {
            finish();
            return;
        }
        // This is the view's own array, so it holds the corners as last dragged.
        PointF[] corners = m_cropView.corners;
        // Example on an 800 by 600 image: a top edge from (0.1, 0.2) to (0.9, 0.25) measures
        // hypot(640, 30) ≈ 640.7 pixels, which the int cast below truncates to 640.
        int w = m_bmpSource.getWidth(), h = m_bmpSource.getHeight();
        // The crop is as wide as its longer horizontal edge and as high as its longer vertical one.
        int width = (int) Math.max(length(corners[0], corners[1], w, h), length(corners[3], corners[2], w, h));
        int height = (int) Math.max(length(corners[0], corners[3], w, h), length(corners[1], corners[2], w, h));
        // Gson writes the PointF array as JSON; the same string also travels as the cropPoints
        // extra.
        m_curDoc.cropPoints = new Gson().toJson(corners);
        // The bitmap reaches the next screen through ScanApplication, not through the intent.
        ScanApplication.setBitmapTemp(m_bmpSource);

        Intent intent = new Intent(this, OCRSelectActivity.class);
        intent.putExtra("document", m_curDoc);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("viewWidth", m_cropView.getWidth());
        intent.putExtra("viewHeight", m_cropView.getHeight());
        intent.putExtra("cropPoints", m_curDoc.cropPoints);
        startActivityForResult(intent, Constant.REQUEST_OCR);
    }

    /**
     * Scales each fractional difference by the image side it lies along, so the result is in image
     * pixels.
     */
    private static double length(PointF a, PointF b, int w, int h) {
        return Math.hypot((a.x - b.x) * w, (a.y - b.y) * h);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful OCR run closes this screen, passing its data back; otherwise the user
        // stays here to adjust the corners.
        if (requestCode == Constant.REQUEST_OCR && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * The image with the crop quadrilateral; corners hold top-left, top-right, bottom-right and
     * bottom-left as fractions of the image.
     */
    static class CropView extends ImageView {

        /**
         * The order matters: onClick pairs 0-1 and 3-2 as the horizontal edges, and 0-3 and 1-2 as
         * the vertical ones.
         */
        final PointF[] corners = {new PointF(0, 0), new PointF(1, 0), new PointF(1, 1), new PointF(0, 1)};
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mTouchRadius;
        private int mDragged = -1;

        CropView(Context context) {
            super(context);
            setScaleType(ScaleType.FIT_CENTER);
            mPaint.setColor(Color.rgb(0, 150, 255));
            mPaint.setStrokeWidth(4);
            // 32 dp in pixels: the grab distance around a corner, twice the radius of the drawn
            // handle.
            mTouchRadius = 32 * context.getResources().getDisplayMetrics().density;
        }

        /**
         * Finds where the image lies on screen, since FIT_CENTER may leave margins: its intrinsic
         * bounds are mapped by the image matrix, then shifted by the padding. A drawable must be
         * set first.
         */
        private RectF imageRect() {
            RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            getImageMatrix().mapRect(rect);
            rect.offset(getPaddingLeft(), getPaddingTop());
            return rect;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF r = imageRect();
            for (int i = 0; i < 4; i++) {
                // The modulo joins corner 3 back to corner 0.
                PointF a = corners[i], b = corners[(i + 1) % 4];
                float ax = r.left + a.x * r.width(), ay = r.top + a.y * r.height();
                canvas.drawLine(ax, ay, r.left + b.x * r.width(), r.top + b.y * r.height(), mPaint);
                canvas.drawCircle(ax, ay, mTouchRadius / 2, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            RectF r = imageRect();
            // Clamping to 0..1 keeps a dragged corner inside the image; a touch left of the image
            // gives 0.
            float x = Math.max(0, Math.min(1, (event.getX() - r.left) / r.width()));
            float y = Math.max(0, Math.min(1, (event.getY() - r.top) / r.height()));
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDragged = -1;
                    // There is no break, so when several corners are in reach the highest index
                    // wins.
                    for (int i = 0; i < 4; i++) {
                        float cx = r.left + corners[i].x * r.width(), cy = r.top + corners[i].y * r.height();
                        if (Math.hypot(event.getX() - cx, event.getY() - cy) <= mTouchRadius) {
                            mDragged = i;
                        }
                    }
                    // Returns false when no corner was hit, which declines the gesture so its
                    // later events skip this view.
                    return mDragged >= 0;
                case MotionEvent.ACTION_MOVE:
                    if (mDragged >= 0) {
                        corners[mDragged].set(x, y);
                        invalidate();
                    }
                    return true;
                default:
                    mDragged = -1;
                    return true;
            }
        }
    }
}
