/*
 * Robolectric tests of the screens reached from a document's pages: the page grid, the text result
 * screen, the edit screen with its crop and OCR menu actions, the rating prompt, and OCR language
 * selection. addPage stores a child page with a 400x300 JPEG, a saved text and four crop corners,
 * and marks it recognized or not. Tapping a recognized page in the grid opens ScanResultActivity;
 * tapping an unrecognized one opens EditActivity. openGrid starts the grid with the document's
 * uid, its name and the rate-us flag as extras.
 */
package co.calnodor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.common.utils.PreferencesUtils;
import co.calnodor.scanner.common.utils.TextUtil;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.activity.EditActivity;
import co.calnodor.scanner.view.activity.GridModeActivity;
import co.calnodor.scanner.view.activity.ScanResultActivity;
import co.calnodor.scanner.view.crop.CropActivity;
import co.calnodor.scanner.view.language.OCRSelectActivity;
import co.calnodor.scanner.view.language.OcrLanguageDataStore;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tap.lib.rateus.dialog.RateUsDialog;

/**
 * A document's pages: the grid, a recognized page's text, the edit screen and the language screen.
 */
public class PageScreensTest extends ScannerTestSupport {

    private Document addPage(Document doc, boolean recognized) throws Exception {
        Document page = new Document(doc.uid);
        // Both image fields point at the same 400x300 JPEG, which the edit test later checks
        // through the original bitmap's width.
        page.imgPath = page.path = writeJpeg(new File(app.getCacheDir(), page.uid + ".jpg"), 400, 300).getPath();
        page.isRecoged = recognized;
        page.txtPath = TextUtil.saveText("Page text");
        // Four corner points given as a JSON array of x/y objects.
        page.cropPoints = "[{\"x\":0,\"y\":0},{\"x\":1,\"y\":0},{\"x\":1,\"y\":1},{\"x\":0,\"y\":1}]";
        DBManager.getInstance().addDocument(page);
        return page;
    }

    private GridModeActivity openGrid(Document doc, boolean fromList) {
        return start(GridModeActivity.class, new Intent().putExtra("parent", doc.uid)
                .putExtra("name", doc.name).putExtra("SHOW_RATE_US_KEY", fromList));
    }

    private static void tapPage(GridModeActivity grid, int position) {
        GridView gridView = grid.findViewById(R.id.grid_view);
        // The cell is built from the adapter and passed as the clicked view, along with its
        // position.
        gridView.performItemClick(gridView.getAdapter().getView(position, null, gridView), position, 0);
    }

    @Test
    public void recognizedPageOpensItsTextToEditShareCopyAndMakeAPdf() throws Exception {
        Document doc = addDocument("", "Letter", 1, false);
        Document page = addPage(doc, true);
        // A second, unrecognized page. The PDF made later has two pages, so it covers every page
        // of the document, not only recognized ones.
        addPage(doc, false);
        GridModeActivity grid = openGrid(doc, false);
        tapPage(grid, 0);
        ScanResultActivity result = startNext(grid, ScanResultActivity.class);
        EditText text = result.findViewById(R.id.et_result);
        assertEquals("Page text", text.getText().toString());

        rename(result, "Renamed");
        // A name of only a space counts as empty: it is refused with a toast and the title keeps
        // "Renamed".
        rename(result, " ");
        assertEquals("File name can not be empty!", ShadowToast.getTextOfLatestToast());
        assertEquals("Renamed", result.getSupportActionBar().getTitle());

        // The switcher alternates between the image view and the text view.
        result.findViewById(R.id.view_mode_switcher).performClick();
        assertEquals(View.VISIBLE, result.findViewById(R.id.ll_showImage).getVisibility());
        result.findViewById(R.id.view_mode_switcher).performClick();
        assertEquals(View.VISIBLE, result.findViewById(R.id.ll_showText).getVisibility());

        result.findViewById(R.id.ll_share).performClick();
        Intent share = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Page text", share.getStringExtra(Intent.EXTRA_TEXT));
        result.findViewById(R.id.ll_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Page text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The PDF is written before its viewer intent starts, so the test polls for the intent.
        result.findViewById(R.id.ll_pdf).performClick();
        waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        Intent view = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        PDDocument pdf = PDDocument.load(new File(view.getData().getPath()));
        assertEquals(2, pdf.getNumberOfPages());
        pdf.close();

        text.setText("Edited text");
        // Going back saves the edited text and the new name into the stored page before the screen
        // finishes.
        result.onBackPressed();
        assertTrue(result.isFinishing());
        java.util.List<Document> pages = new java.util.ArrayList<>();
        DBManager.getInstance().getDocuments(pages, doc.uid);
        assertEquals("Edited text", TextUtil.readText(pages.get(0).txtPath));
        assertEquals("Renamed", pages.get(0).name);
    }

    private static void rename(ScanResultActivity result, String name) {
        // The rename dialog is opened from the menu and reuses the folder dialog's name field.
        shadowOf(result).clickMenuItem(R.id.action_edit);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.txt_create_folder)).setText(name);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void unrecognizedPageOpensTheEditScreenWhichLeadsToOcrAndCrop() throws Exception {
        Document doc = addDocument("", "Receipt", 1, false);
        addPage(doc, false);
        GridModeActivity grid = openGrid(doc, false);
        tapPage(grid, 0);
        EditActivity edit = startNext(grid, EditActivity.class);
        // The edit screen shows the page's image, and ScanApplication holds the original bitmap at
        // the JPEG's 400-pixel width.
        assertNotNull(((ImageView) edit.findViewById(R.id.iv_ocr_croped)).getDrawable());
        assertEquals(400, ScanApplication.getOrgBitmap().getWidth());

        shadowOf(edit).clickMenuItem(R.id.action_retake);
        assertEquals("Under development.", ShadowToast.getTextOfLatestToast());
        // OCR opens the language screen and leaves a resized crop bitmap in ScanApplication.
        shadowOf(edit).clickMenuItem(R.id.action_ocr);
        startNext(edit, OCRSelectActivity.class);
        assertNotNull(ScanApplication.getCropResizeBmp());
        shadowOf(edit).clickMenuItem(R.id.action_crop);
        Intent toCrop = shadowOf(edit).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), toCrop.getComponent().getClassName());

        // The crop's result goes back through the edit screen to the grid, which reloads.
        shadowOf(edit).receiveResult(toCrop, Activity.RESULT_OK, new Intent().putExtra("parent", doc.uid).putExtra("name", "Receipt"));
        assertTrue(edit.isFinishing());
        // The edit screen finishes, passing the document uid back under "mParent".
        assertEquals(doc.uid, shadowOf(edit).getResultIntent().getStringExtra("mParent"));
        // A page added before the grid gets the result shows that the grid reloads from storage:
        // it now has 2 cells.
        addPage(doc, true);
        returnResult(grid, edit);
        assertEquals(2, ((GridView) grid.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void pageWhoseImageCannotBeDecodedOpensNeitherCropNorOcr() throws Exception {
        Document doc = addDocument("", "Receipt", 1, false);
        Document page = addPage(doc, false);
        // Overwriting the JPEG with text makes the image undecodable. Crop then only shows a
        // toast, and OCR starts no screen.
        java.nio.file.Files.write(new File(page.imgPath).toPath(), "not an image".getBytes());
        EditActivity edit = start(EditActivity.class, new Intent().putExtra("document", page));

        shadowOf(edit).clickMenuItem(R.id.action_crop);
        assertEquals("Image Open Failure, Please try again.", ShadowToast.getTextOfLatestToast());
        shadowOf(edit).clickMenuItem(R.id.action_ocr);
        assertNull(shadowOf(edit).peekNextStartedActivity());
    }

    @Test
    public void gridFromTheListAsksForARatingEverySecondTime() throws Exception {
        Document doc = addDocument("", "Notes", 1, false);
        // The first opening with the flag set shows no prompt but counts toward it. The second
        // opening holds a RateUsDialog as its first fragment.
        openGrid(doc, true).getSupportFragmentManager().executePendingTransactions();
        GridModeActivity grid = openGrid(doc, true);
        grid.getSupportFragmentManager().executePendingTransactions();
        assertTrue(grid.getSupportFragmentManager().getFragments().get(0) instanceof RateUsDialog);
    }

    @Test
    public void languageScreenPreselectsTheSavedLanguageAndHandsItOn() throws Exception {
        // The language at index 1 of the available list is saved, so the spinner must open on
        // position 1.
        PreferencesUtils.saveOCRLanguage(app, OcrLanguageDataStore.getAvailableOcrLanguages(app).get(1));
        Document doc = new Document("");
        OCRSelectActivity select = start(OCRSelectActivity.class, new Intent().putExtra("document", doc));
        Spinner spinner = select.findViewById(R.id.spinner_language);
        // The spinner's adapter arrives later, so the test polls until it is set.
        waitFor(() -> spinner.getAdapter() != null);
        assertEquals(1, spinner.getSelectedItemPosition());
        // This choice makes the hand-off carry the COMPLEX layout kind.
        select.findViewById(R.id.iv_more_column).performClick();

        select.findViewById(R.id.btn_done).performClick();
        Intent scan = shadowOf(select).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), scan.getComponent().getClassName());
        // The saved language's code and the chosen layout are passed to the result screen as
        // extras.
        assertEquals("deu", scan.getStringExtra("language"));
        assertEquals(OCRSelectActivity.LayoutKind.COMPLEX, scan.getSerializableExtra("column"));
        select.findViewById(R.id.btn_back).performClick();
        assertTrue(select.isFinishing());
    }
}
