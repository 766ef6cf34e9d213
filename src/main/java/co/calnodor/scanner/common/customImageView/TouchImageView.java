/*
 * Zooms the shown image by pinch. The gesture detector's listener clamps the total zoom, and
 * zoom() applies only the change to the image matrix around the fingers' focus point, keeping the
 * running total in mScale.
 */
package co.calnodor.scanner.common.customImageView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user zooms with two fingers, between the fitted size and four times it.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Total zoom relative to the fitted image; 1 means fitted.
     */
    private float mScale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total to 1..4 and passes on only the ratio. At mScale 3.5 and a
                // step of 1.5, 5.25 is clamped to 4, so the matrix grows by 4/3.5.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                zoom(scale / mScale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Multiplies the zoom by factor around the point (focusX, focusY) of the view.
     */
    private void zoom(float factor, float focusX, float focusY) {
        // Copies the matrix the view draws with before switching to MATRIX, so zooming starts from
        // the fitted picture rather than jumping.
        if (getScaleType() != ScaleType.MATRIX) {
            Matrix fitted = new Matrix(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(fitted);
        }
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postScale(factor, factor, focusX, focusY);
        setImageMatrix(matrix);
        mScale *= factor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Returning true keeps the view getting the gesture's later events.
        return true;
    }
}
