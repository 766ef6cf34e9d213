/*
 * Checks that PDFBoxGenerator.createPDF makes one page for each decodable image, sized to that
 * image, skips a file that is not an image, and still reports progress for every input path.
 */
package co.calnodor.scanner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import co.calnodor.scanner.common.PDFGenerator.PDFBoxGenerator;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PDFBoxGeneratorTest extends ScannerTestSupport {

    @Test
    public void writesAPagePerImageAndReportsEveryPath() throws Exception {
        File dir = app.getCacheDir();
        File tall = writeJpeg(new File(dir, "tall.jpg"), 200, 300);
        File wide = writeJpeg(new File(dir, "wide.jpg"), 320, 240);
        File text = new File(dir, "notes.txt");
        try (FileWriter w = new FileWriter(text)) {
            w.write("not an image");
        }
        File pdf = new File(dir, "out.pdf");
        List<Integer> reported = new ArrayList<>();

        PDFBoxGenerator.createPDF(asList(tall.getPath(), text.getPath(), wide.getPath()), pdf.getPath(), reported::add);

        // Progress counts every path from 1 up, including the skipped text file.
        assertEquals(asList(1, 2, 3), reported);
        try (PDDocument doc = PDDocument.load(pdf)) {
            // Only the two JPEGs became pages, so page 1 is the 320x240 image. Each page's box
            // uses the image's pixel size: 200 wide for the first page, 240 high for the second.
            assertEquals(2, doc.getNumberOfPages());
            assertEquals(200f, doc.getPage(0).getMediaBox().getWidth(), 0f);
            assertEquals(240f, doc.getPage(1).getMediaBox().getHeight(), 0f);
        }
    }
}
