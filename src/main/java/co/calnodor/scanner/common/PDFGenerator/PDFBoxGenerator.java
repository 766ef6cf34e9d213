/*
 * Builds a PDF with one page per readable image file, saves it to the given path, and reports
 * progress through a listener. Each page is sized to its image and filled by it as a JPEG. The
 * listener gets the running count after every input path. The document is closed whether saving
 * succeeds or fails.
 */
package co.calnodor.scanner.common.PDFGenerator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;
import java.util.List;

public class PDFBoxGenerator {

    public static void createPDF(List<String> imgPath, String pdfFileName, PDFBoxGeneratorListener listener) throws IOException, OutOfMemoryError {
        PDDocument doc = new PDDocument();
        try {
            int curPage = 0;
            for (String path : imgPath) {
                // A path that fails to decode adds no page but still advances the count sent to
                // the listener, so the count tracks inputs rather than pages.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    // Page size in points equals the size in pixels, so a 2480x3508 image drawn at
                    // the origin fills a 2480x3508-point page.
                    PDPage page = new PDPage(new PDRectangle(bitmap.getWidth(), bitmap.getHeight()));
                    doc.addPage(page);
                    PDPageContentStream contentStream = new PDPageContentStream(doc, page);
                    // Quality 1 is the highest JPEG quality; the bitmap is recycled once it is
                    // encoded, before drawing.
                    PDImageXObject pdImage = JPEGFactory.createFromImage(doc, bitmap,
                            1);
                    bitmap.recycle();
                    contentStream.drawImage(pdImage, 0, 0);
                    contentStream.close();
                }
                listener.onNewPage(++curPage);
            }
            doc.save(pdfFileName);
        } finally {
            // Closed on failure too, so its buffers and scratch files are released.
            doc.close();
        }
    }

    public interface PDFBoxGeneratorListener {
        void onNewPage(int page);
    }
}
