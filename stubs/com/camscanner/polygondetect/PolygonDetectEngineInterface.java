// Stand-in for the native crop engine (com.camscanner.polygondetect), which no registry serves:
// perspective crop and crop-animation frames done with OpenCV (org.openpnp:opencv).
package com.camscanner.polygondetect;

import android.graphics.PointF;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.CvType;
import org.opencv.imgproc.Imgproc;

public class PolygonDetectEngineInterface {
    private static boolean loaded;

    public PolygonDetectEngineInterface() {
    }

    /** Loads OpenCV's natives once. */
    public void CreateEngine() {
        synchronized (PolygonDetectEngineInterface.class) {
            if (!loaded) {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            }
        }
    }

    /** Replaces the Mat at matAddr by the quadrilateral warped to an upright rect.width() x rect.height() image. */
    public void cropPerspective(long matAddr, DetectionResult r) {
        Mat mat = new Borrowed(matAddr);
        int w = r.width, h = r.height;
        if (w <= 0 || h <= 0) {
            double[] b = boundingSize(r.corners, mat.cols(), mat.rows());
            w = (int) Math.max(1, Math.round(b[0]));
            h = (int) Math.max(1, Math.round(b[1]));
        }
        Point[] dst = {new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
        warpInto(mat, toPixels(r.corners, mat.cols(), mat.rows()), dst, new Size(w, h), false);
    }

    /** Fills frames[i][0..3] (fractions, TL,TR,BR,BL) moving from the quadrilateral to its centered upright target. */
    public void getPerspectiveArray(long matAddr, DetectionResult r, PointF[][] frames) {
        Mat mat = new Borrowed(matAddr);
        double W = Math.max(1, mat.cols()), H = Math.max(1, mat.rows());
        double rw = r.width, rh = r.height;
        if (rw <= 0 || rh <= 0) {
            double[] b = boundingSize(r.corners, W, H);
            rw = Math.max(1e-6, b[0]);
            rh = Math.max(1e-6, b[1]);
        }
        double scale = Math.min(W / rw, H / rh);
        double tw = rw * scale / W, th = rh * scale / H;   // target size as fractions
        double left = (1 - tw) / 2, top = (1 - th) / 2;
        double[][] target = {{left, top}, {left + tw, top}, {left + tw, top + th}, {left, top + th}};
        int n = frames.length;
        for (int i = 0; i < n; i++) {
            double t = n == 1 ? 1 : (double) i / (n - 1);
            for (int j = 0; j < 4; j++) {
                PointF from = r.corners[j];
                frames[i][j].x = (float) (from.x + (target[j][0] - from.x) * t);
                frames[i][j].y = (float) (from.y + (target[j][1] - from.y) * t);
            }
        }
    }

    /** Replaces the Mat at matAddr by the quadrilateral's content warped onto frameCorners, on black. */
    public void actCropPerspective(long matAddr, DetectionResult r, PointF[] frameCorners, int frame, int viewWidth, int viewHeight) {
        Mat mat = new Borrowed(matAddr);
        int W = mat.cols(), H = mat.rows();
        warpInto(mat, toPixels(r.corners, W, H), toPixels(frameCorners, W, H), new Size(W, H), true);
    }

    private static void warpInto(Mat mat, Point[] src, Point[] dst, Size size, boolean maskToDst) {
        MatOfPoint2f srcM = new MatOfPoint2f(src);
        MatOfPoint2f dstM = new MatOfPoint2f(dst);
        Mat m = Imgproc.getPerspectiveTransform(srcM, dstM);
        Mat warped = new Mat();
        Imgproc.warpPerspective(mat, warped, m, size, Imgproc.INTER_LINEAR, org.opencv.core.Core.BORDER_CONSTANT, new Scalar(0, 0, 0, 0));
        if (maskToDst) {
            // Only the quadrilateral's content is drawn; everything else is black.
            Mat mask = Mat.zeros(warped.rows(), warped.cols(), CvType.CV_8UC1);
            Point[] poly = new Point[4];
            for (int i = 0; i < 4; i++) {
                poly[i] = new Point(Math.round(dst[i].x), Math.round(dst[i].y));
            }
            MatOfPoint polyM = new MatOfPoint(poly);
            Imgproc.fillConvexPoly(mask, polyM, new Scalar(255));
            Mat out = Mat.zeros(warped.rows(), warped.cols(), warped.type());
            warped.copyTo(out, mask);
            warped.release();
            warped = out;
            mask.release();
            polyM.release();
        }
        warped.copyTo(mat);
        warped.release();
        m.release();
        srcM.release();
        dstM.release();
    }

    private static Point[] toPixels(PointF[] f, double w, double h) {
        Point[] p = new Point[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new Point(f[i].x * w, f[i].y * h);
        }
        return p;
    }

    private static double[] boundingSize(PointF[] f, double w, double h) {
        double minX = f[0].x, maxX = f[0].x, minY = f[0].y, maxY = f[0].y;
        for (int i = 1; i < 4; i++) {
            minX = Math.min(minX, f[i].x);
            maxX = Math.max(maxX, f[i].x);
            minY = Math.min(minY, f[i].y);
            maxY = Math.max(maxY, f[i].y);
        }
        return new double[]{(maxX - minX) * w, (maxY - minY) * h};
    }

    /** Wraps a Mat owned by the caller; it must not delete the native object when collected. */
    private static final class Borrowed extends Mat {
        Borrowed(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }
}
