/*
 * Robolectric tests that drive the main list's row buttons, the create-folder and rename dialogs,
 * the share dialog and the folder screen. Each test checks the outcome through toasts, dialogs,
 * started intents and what DBManager has stored. Documents are seeded through DBManager before the
 * activity starts, so its first load already shows them. Small helpers click a view inside a row
 * taken from the adapter, press a button on the newest dialog, and look a document up by uid among
 * the documents under the empty parent. The sharing tests poll with waitFor until the chooser or
 * error toast appears.
 */
package co.calnodor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.common.utils.TextUtil;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.activity.FolderActivity;
import co.calnodor.scanner.view.activity.GridModeActivity;
import co.calnodor.scanner.view.activity.main.MainActivity;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Folders, the actions of a document's row, sharing, and the folder screen. */
public class DocumentActionsTest extends ScannerTestSupport {

    /** Clicks a view of the row at pos, as drawn now. */
    private static void clickInRow(MainActivity main, int pos, int id) {
        // The row comes from the adapter rather than from the ListView's children, so it reflects
        // the adapter's current data. Callers pass a position counted in the list's displayed
        // order, which is newest first for root documents.
        ListView lv = list(main);
        lv.getAdapter().getView(pos, null, lv).findViewById(id).performClick();
        idle();
    }

    /**
     * Callers assume the newest dialog is an AlertDialog; any other dialog type makes the cast
     * throw. This returns null when no dialog has been shown, and several tests rely on that.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The button is one of DialogInterface's BUTTON_POSITIVE or BUTTON_NEGATIVE constants, pressed
     * on whichever dialog was shown last.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Only documents listed under the empty parent are searched, so this finds root documents and
     * folders but not pages. A null result is how the delete test proves a row is gone.
     */
    private static Document stored(String uid) {
        List<Document> all = new ArrayList<>();
        DBManager.getInstance().getDocuments(all, "");
        for (Document d : all) if (d.uid.equals(uid)) return d;
        return null;
    }

    /** Files of the app's text writer; saved again until no two share a (per-second) name. */
    private static String[] saveTexts(String... texts) {
        // Every text is saved again on each pass. A pass is accepted only when the set of paths is
        // as large as the array. For example, [a, a, b] gives a set of 2, which is below 3, so the
        // texts are rewritten.
        String[] paths = new String[texts.length];
        do {
            for (int i = 0; i < texts.length; i++) paths[i] = TextUtil.saveText(texts[i]);
        } while (new HashSet<>(Arrays.asList(paths)).size() < paths.length);
        return paths;
    }

    private Document addScanned(String name, long date, String text) throws Exception {
        Document doc = addDocument("", name, date, false);
        // The 200x300 JPEG and the text file become this document's own image and text, which
        // sharing later reads. updateDocument stores both paths on the row that addDocument
        // already created.
        doc.imgPath = writeJpeg(new File(app.getFilesDir(), name + ".jpg"), 200, 300).getPath();
        doc.txtPath = saveTexts(text)[0];
        DBManager.getInstance().updateDocument(doc);
        return doc;
    }

    private static void addPage(String parent, long date, String txtPath) {
        // The constructor's argument makes this row a child of parent, which is how pages are
        // found by getDocuments(list, parent).
        Document page = new Document(parent);
        page.date = date;
        page.txtPath = txtPath;
        DBManager.getInstance().addDocument(page);
    }

    @Test
    public void createFolderRefusesAnEmptyNameThenOpensTheNewFolder() {
        // The existing document makes it possible to check that a refused name adds no row: the
        // count must stay at 1.
        addDocument("", "Doc", 1000, false);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_create_folder).performClick();
        idle();
        // The dialog is confirmed with its name field left empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Folder name can not be empty!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(main).getAdapter().getCount());
        // A refused name must neither add a row nor open a screen.
        assertNull(shadowOf(main).peekNextStartedActivity());

        main.findViewById(R.id.btn_create_folder).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.txt_create_folder)).setText("Taxes");
        press(DialogInterface.BUTTON_POSITIVE);
        // The new folder lands at row 0 because folders sort ahead of documents.
        Document made = (Document) list(main).getAdapter().getItem(0);
        assertTrue(made.isDir && "Taxes".equals(stored(made.uid).name));
        // Confirming a valid name also opens the new folder, passing its uid as "parent" and its
        // name as "name".
        Intent opened = shadowOf(main).peekNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(made.uid, opened.getStringExtra("parent"));
        assertEquals("Taxes", opened.getStringExtra("name"));
    }

    @Test
    public void renameFolderFromItsRowMenu() {
        Document folder = addDocument("", "Old", 1000, true);
        MainActivity main = start(MainActivity.class, new Intent());
        // On a folder's row this button opens a rename dialog filled with the current name. On a
        // document's row the same button copies text instead, as
        // rowMenuCopiesTheTextOfTheDocumentsPages shows.
        clickInRow(main, 0, R.id.img_more_vert);
        EditText name = (EditText) dialog().findViewById(R.id.txt_create_folder);
        assertEquals("Old", name.getText().toString());

        name.setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("File name can not be empty!", ShadowToast.getTextOfLatestToast());
        // The refused blank name leaves the stored name unchanged.
        assertEquals("Old", stored(folder.uid).name);

        clickInRow(main, 0, R.id.img_more_vert);
        ((EditText) dialog().findViewById(R.id.txt_create_folder)).setText("Receipts");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Receipts", stored(folder.uid).name);
        // The list row shows the new name without restarting the activity.
        assertEquals("Receipts", ((Document) list(main).getAdapter().getItem(0)).name);
    }

    @Test
    public void deleteAsksFirstAndRefusesLockedDocuments() {
        // Locked is dated 2000 and Free 1000, so with newest first Locked is row 0 and Free is row
        // 1.
        Document locked = addDocument("", "Locked", 2000, false);
        locked.isLocked = true;
        DBManager.getInstance().updateDocument(locked);
        Document doc = addDocument("", "Free", 1000, false);
        // A page under Free, used at the end to show that deleting a document also deletes its
        // pages.
        addDocument(doc.uid, "", 1000, false);
        MainActivity main = start(MainActivity.class, new Intent());

        clickInRow(main, 0, R.id.img_delete);
        assertEquals("Locked file!", ShadowToast.getTextOfLatestToast());
        // A locked document is refused before any confirmation dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        clickInRow(main, 1, R.id.img_delete);
        // Cancelling the confirmation keeps both rows.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list(main).getAdapter().getCount());

        clickInRow(main, 1, R.id.img_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list(main).getAdapter().getCount());
        assertNull(stored(doc.uid));
        List<Document> pages = new ArrayList<>();
        DBManager.getInstance().getDocuments(pages, doc.uid);
        // No page is left under the deleted document's uid.
        assertTrue(pages.isEmpty());
    }

    @Test
    public void lockAndBookmarkAreSavedAndALockedDocumentStaysClosed() {
        Document doc = addDocument("", "Doc", 1000, false);
        MainActivity main = start(MainActivity.class, new Intent());
        ListView lv = list(main);

        // Each icon toggles its flag and saves it at once, so a second click in the lower half
        // switches both back.
        clickInRow(main, 0, R.id.img_lock);
        clickInRow(main, 0, R.id.img_bookmark);
        assertTrue(stored(doc.uid).isLocked);
        assertTrue(stored(doc.uid).isMarked);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle();
        // Tapping a locked row shows "Locked file", while sharing it shows "Locked file!". Neither
        // opens anything.
        assertEquals("Locked file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());
        clickInRow(main, 0, R.id.img_share);
        assertEquals("Locked file!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        clickInRow(main, 0, R.id.img_lock);
        clickInRow(main, 0, R.id.img_bookmark);
        assertFalse(stored(doc.uid).isLocked);
        assertFalse(stored(doc.uid).isMarked);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle();
        // Once unlocked, tapping the row starts a screen that receives the document's uid as
        // "parent".
        assertEquals(doc.uid, shadowOf(main).peekNextStartedActivity().getStringExtra("parent"));
    }

    @Test
    public void rowMenuCopiesTheTextOfTheDocumentsPages() {
        // Letter (1000) is newer than Other (500), so Letter is row 0.
        Document doc = addDocument("", "Letter", 1000, false);
        Document other = addDocument("", "Other", 500, false);
        // Distinct files keep each page's text separate; a shared path would make one page's text
        // overwrite another's.
        String[] txt = saveTexts("Dear Sir, ", "yours truly", "not this");
        // Pages go in the order they were stored, whatever their dates.
        addPage(doc.uid, 2000, txt[0]);
        addPage(doc.uid, 1000, txt[1]);
        // This page belongs to Other, so its text must stay out of Letter's copy.
        addPage(other.uid, 1000, txt[2]);
        MainActivity main = start(MainActivity.class, new Intent());

        clickInRow(main, 0, R.id.img_more_vert);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The page texts are joined with no separator, so the trailing space in "Dear Sir, " is
        // what keeps the words apart.
        assertEquals("Dear Sir, yours truly", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text was copied to Clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareByEmailSendsOnePdfOfTheUnlockedDocumentsWithTheirText() throws Exception {
        // Row order is First (2000), Second (1000), Locked (500). The share button pressed belongs
        // to Second.
        addScanned("First", 2000, "one ");
        addScanned("Second", 1000, "two");
        Document locked = addScanned("Locked", 500, "secret");
        locked.isLocked = true;
        DBManager.getInstance().updateDocument(locked);
        MainActivity main = start(MainActivity.class, new Intent());
        clickInRow(main, 1, R.id.img_share);
        assertEquals("Share as", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        ((ListView) dialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        // The chooser is started only after the PDF has been written, so the test polls for it.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is expected to be started for a result with this exact request code.
        assertEquals(1017, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        // The body joins the unlocked documents' texts in list order. Locked's "secret" is absent
        // even though a different row's button started the share.
        assertEquals("one two", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        File pdf = new File(files.get(0).getPath());
        assertTrue(pdf.isFile());
        PDDocument doc = PDDocument.load(pdf);
        // One page for each unlocked document's image; the locked document adds none.
        assertEquals(2, doc.getNumberOfPages());
        doc.close();
    }

    @Test
    public void shareToOtherAppsSendsTheText() throws Exception {
        addScanned("Note", 1000, "plain words");
        MainActivity main = start(MainActivity.class, new Intent());
        clickInRow(main, 0, R.id.img_share);
        AlertDialog shareAs = dialog();
        ((ListView) shareAs.findViewById(R.id.listView1)).performItemClick(null, 1, 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("plain words", send.getStringExtra(Intent.EXTRA_TEXT));
        // After the chooser starts, the share dialog and the dialog shown last must both be
        // dismissed.
        assertFalse(shareAs.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress
    }

    @Test
    public void shareSaysSoWhenThePdfCannotBeWritten() throws Exception {
        addDocument("", "Note", 1000, false);
        // A file where the PDF folder belongs: the PDF cannot be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "TextScanner").createNewFile());
        MainActivity main = start(MainActivity.class, new Intent());
        clickInRow(main, 0, R.id.img_share);
        ((ListView) dialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        // The failure is reported only through this toast, after the background attempt ends.
        waitFor(() -> "Sorry, Cannot Create PDF. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // No chooser starts when the PDF could not be written.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void folderScreenListsItsDocumentsAndOpensOneInGridMode() {
        // Work sorts first as a folder. Outside is a root document and must not appear inside
        // Work, and Contract and Plan are Work's children.
        Document folder = addDocument("", "Work", 3000, true);
        addDocument("", "Outside", 2000, false);
        addDocument(folder.uid, "Contract", 1000, false);
        Document plan = addDocument(folder.uid, "Plan", 1500, false);
        MainActivity main = start(MainActivity.class, new Intent());
        ListView lv = list(main);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle();

        FolderActivity screen = startNext(main, FolderActivity.class);
        assertEquals("Work", screen.getSupportActionBar().getTitle());
        ListView docs = (ListView) screen.findViewById(R.id.document_list);
        // Only Work's two children are listed, shown Contract before Plan.
        assertEquals(2, docs.getAdapter().getCount());
        assertEquals("Contract", ((Document) docs.getAdapter().getItem(0)).name);
        assertEquals("Plan", ((Document) docs.getAdapter().getItem(1)).name);

        // The lock is set on both the stored row and the adapter's item, so the tap sees it
        // whichever one the screen reads.
        plan.isLocked = true;
        DBManager.getInstance().updateDocument(plan);
        ((Document) docs.getAdapter().getItem(1)).isLocked = true;
        docs.performItemClick(docs.getChildAt(1), 1, 0);
        assertEquals("Locked file", ShadowToast.getTextOfLatestToast());
        // A locked child opens no screen from the folder screen either.
        assertNull(shadowOf(screen).getNextStartedActivity());

        docs.performItemClick(docs.getChildAt(0), 0, 0);
        // An unlocked child opens the grid of its pages, keyed by the child's uid.
        GridModeActivity grid = startNext(screen, GridModeActivity.class);
        assertEquals(((Document) docs.getAdapter().getItem(0)).uid, grid.getIntent().getStringExtra("parent"));
    }
}
