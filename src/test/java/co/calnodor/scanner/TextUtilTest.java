/*
 * Tests TextUtil.saveText and readText against external storage. Non-ASCII text, including an
 * emoji and a newline, is saved in a TextScanner folder and reads back unchanged. saveText returns
 * "-1" when a plain file already occupies the TextScanner name, and readText returns an empty
 * string for a missing file.
 */
package co.calnodor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import co.calnodor.scanner.common.utils.TextUtil;

import java.io.File;

import org.junit.Test;

public class TextUtilTest extends ScannerTestSupport {

    @Test
    public void savedTextReadsBackUnchanged() {
        String text = "Grüße aus Köln – 東京 €5\nzweite Zeile 😀";
        String path = TextUtil.saveText(text);
        assertNotEquals("-1", path);
        assertEquals("TextScanner", new File(path).getParentFile().getName());
        assertEquals(text, TextUtil.readText(path));
    }

    @Test
    public void unwritableFolderGivesMinusOneAndMissingFileEmptyText() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // A plain file with the folder's name blocks creation of the folder.
        assertTrue(new File(root, "TextScanner").createNewFile());
        assertEquals("-1", TextUtil.saveText("lost"));
        assertEquals("", TextUtil.readText(new File(root, "missing.txt").getPath()));
    }
}
