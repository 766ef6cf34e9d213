/*
 * Draws a filled speech bubble in the app's primary color. A rounded box covers all but the bottom
 * POINTER_HEIGHT pixels of the bounds, and a triangle hangs from it, its tip placed by the pointer
 * alignment.
 */
package co.calnodor.scanner.view.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import co.calnodor.scanner.R;

/**
 * A speech bubble: a rounded box with a pointer under it, at the left (0), center (1) or right (2).
 */
public class BubbleDrawable extends Drawable {

    /**
     * This is in raw pixels, not scaled by density; the triangle's base is twice this wide.
     */
    private static final int POINTER_HEIGHT = 16;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mPadding = new Rect();
    private float mCornerRadius;
    private int mPointerAlignment = 1;

    public BubbleDrawable(Context context) {
        mPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public void setPointerAlignment(int pointerAlignment) {
        mPointerAlignment = pointerAlignment;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding.set(left, top, right, bottom);
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Reports the set padding so that a view with this background insets its content by it.
        padding.set(mPadding);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        RectF box = new RectF(b.left, b.top, b.right, b.bottom - POINTER_HEIGHT);
        canvas.drawRoundRect(box, mCornerRadius, mCornerRadius, mPaint);
        // Tip x = left + 32 + (width − 64) × alignment / 2. On a 200-pixel-wide bubble, 0, 1 and 2
        // give 32, 100 and 168, so the base's 16-pixel half-width stays clear of the edges.
        float tip = b.left + POINTER_HEIGHT * 2 + (b.width() - POINTER_HEIGHT * 4) * mPointerAlignment / 2f;
        Path pointer = new Path();
        pointer.moveTo(tip - POINTER_HEIGHT, box.bottom);
        pointer.lineTo(tip + POINTER_HEIGHT, box.bottom);
        pointer.lineTo(tip, b.bottom);
        pointer.close();
        canvas.drawPath(pointer, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the rounded corners and the area beside the pointer stay undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
