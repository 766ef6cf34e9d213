// Stand-in for the native crop engine's result holder (com.camscanner.polygondetect), which no
// registry serves: keeps the crop quadrilateral (fractions 0..1, sorted TL,TR,BR,BL) and output size.
package com.camscanner.polygondetect;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.Comparator;

public class DetectionResult {
    /** Corners as fractions of the image, in the order top-left, top-right, bottom-right, bottom-left. */
    final PointF[] corners = new PointF[4];
    /** Wanted output size in pixels; 0 or less means "use the quadrilateral's bounding size". */
    int width;
    int height;

    public DetectionResult() {
        // Until set, the quadrilateral is the whole image.
        corners[0] = new PointF(0f, 0f);
        corners[1] = new PointF(1f, 0f);
        corners[2] = new PointF(1f, 1f);
        corners[3] = new PointF(0f, 1f);
    }

    public void saveDetectInfo(PointF[] pts, Rect rect) {
        if (pts != null && pts.length >= 4) {
            PointF[] c = new PointF[4];
            float cx = 0f, cy = 0f;
            for (int i = 0; i < 4; i++) {
                c[i] = new PointF(pts[i].x, pts[i].y);
                cx += c[i].x / 4f;
                cy += c[i].y / 4f;
            }
            // Sort by angle around the centre (clockwise on screen, y pointing down), then start at
            // the corner nearest the top-left (smallest x + y).
            final float fcx = cx, fcy = cy;
            Arrays.sort(c, new Comparator<PointF>() {
                @Override
                public int compare(PointF a, PointF b) {
                    return Double.compare(Math.atan2(a.y - fcy, a.x - fcx), Math.atan2(b.y - fcy, b.x - fcx));
                }
            });
            int start = 0;
            for (int i = 1; i < 4; i++) {
                if (c[i].x + c[i].y < c[start].x + c[start].y) {
                    start = i;
                }
            }
            for (int i = 0; i < 4; i++) {
                corners[i] = c[(start + i) % 4];
            }
        }
        width = rect == null ? 0 : rect.width();
        height = rect == null ? 0 : rect.height();
    }
}
