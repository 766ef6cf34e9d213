/*
 * Robolectric tests of the main screen's document list: ordering and the sort dialog, the bookmark
 * filter in the toolbar spinner, the empty-state views, search, and multi-select with select all
 * and bulk delete. The shown helper renders every adapter row and reads its name, so assertions
 * compare the visible names from top to bottom. Documents are seeded through DBManager before the
 * activity starts. rootRows counts what DBManager still lists under the empty parent, to prove
 * that deletes reached storage and not just the list.
 */
package co.calnodor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.activity.main.MainActivity;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The document list: order, sorting, filter, empty hint, search and multi-select. */
public class DocumentListTest extends ScannerTestSupport {

    /** The names the rows show, top to bottom. */
    private static List<String> shown(MainActivity main) {
        ListView lv = list(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView name = (TextView) row.findViewById(R.id.txt_file_name);
            // Folder rows carry their name in a different view, so a row without a file-name view
            // is read as a folder. A row with neither view would throw.
            if (name == null) name = (TextView) row.findViewById(R.id.txt_folder_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void sortBy(MainActivity main, int choice) {
        // Opens the sort dialog and clicks one of its option views. Choosing an option must also
        // close the dialog, which the helper asserts.
        click(main, R.id.btn_sort);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String count(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_bar_count)).getText().toString();
    }

    /**
     * Reads storage rather than the adapter, so a delete that only left the screen would still be
     * caught.
     */
    private static int rootRows() {
        List<Document> rows = new ArrayList<>();
        DBManager.getInstance().getDocuments(rows, "");
        return rows.size();
    }

    @Test
    public void foldersComeFirstAndTheSortDialogReorders() {
        addDocument("", "beta", 1000, false);
        addDocument("", "Alpha", 3000, false);
        addDocument("", "charlie", 2000, false);
        addDocument("", "Zed folder", 500, true);
        addDocument("", "Bin folder", 4000, true);
        MainActivity main = start(MainActivity.class, new Intent());
        // By default folders come first, then each group is ordered newest first. Bin (4000) comes
        // before Zed (500), and Alpha (3000), charlie (2000) and beta (1000) follow.
        assertEquals(Arrays.asList("Bin folder", "Zed folder", "Alpha", "charlie", "beta"), shown(main));

        sortBy(main, R.id.tv_sort_created_up);
        // Oldest first still keeps folders on top: Zed (500) before Bin (4000), then beta (1000),
        // charlie (2000) and Alpha (3000).
        assertEquals(Arrays.asList("Zed folder", "Bin folder", "beta", "charlie", "Alpha"), shown(main));

        sortBy(main, R.id.tv_sort_name);
        // Sorting by name orders each group alphabetically, with folders still ahead of documents.
        assertEquals(Arrays.asList("Bin folder", "Zed folder", "Alpha", "beta", "charlie"), shown(main));
    }

    @Test
    public void markedDocsShowsOnlyBookmarkedDocuments() {
        addDocument("", "Folder", 4000, true);
        addDocument("", "Plain", 3000, false);
        Document marked = addDocument("", "Starred", 2000, false);
        marked.isMarked = true;
        DBManager.getInstance().updateDocument(marked);
        MainActivity main = start(MainActivity.class, new Intent());
        Spinner spinner = (Spinner) main.findViewById(R.id.toolbar_spinner);

        // Spinner position 1 keeps only bookmarked rows, so the unmarked folder and Plain drop
        // out.
        spinner.setSelection(1);
        idle();
        assertEquals(Arrays.asList("Starred"), shown(main));

        spinner.setSelection(0);
        idle();
        // Position 0 brings back every row in the default order.
        assertEquals(Arrays.asList("Folder", "Plain", "Starred"), shown(main));
    }

    @Test
    public void theEmptyHintShowsExactlyWhileTheListIsEmpty() {
        MainActivity empty = start(MainActivity.class, new Intent());
        // With no documents at all, both the background image and the start-scan hint are visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ivEmptyBG).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvStartScan).getVisibility());

        addDocument("", "Only", 1000, false);
        MainActivity main = start(MainActivity.class, new Intent());
        // A non-empty list hides both views. GONE and INVISIBLE both satisfy the check.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.ivEmptyBG).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.tvStartScan).getVisibility());

        // Deleting the last document brings the hint back.
        ListView lv = list(main);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.img_delete).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // The confirmed delete removes the only row, leaving the adapter empty.
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivEmptyBG).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvStartScan).getVisibility());
    }

    @Test
    public void searchFiltersByNameAndClearingOrClosingRestoresTheList() {
        addDocument("", "Invoice March", 1000, false);
        addDocument("", "Receipt", 2000, false);
        addDocument("", "invoice april", 3000, false);
        MainActivity main = start(MainActivity.class, new Intent());
        MaterialSearchView search = (MaterialSearchView) main.findViewById(R.id.search_view);
        List<String> all = shown(main);

        click(main, R.id.btn_search);
        assertTrue(search.isSearchOpen());
        assertEquals(View.VISIBLE, search.getVisibility());
        // Matching ignores case: "INVOICE" finds both invoice names, which keep their newest-first
        // order (april 3000, March 1000).
        search.setQuery("INVOICE", false);
        idle();
        assertEquals(Arrays.asList("invoice april", "Invoice March"), shown(main));
        // An empty query restores the full list in its original order.
        search.setQuery("", false);
        idle();
        assertEquals(all, shown(main));

        // A fragment from the middle of a name matches too.
        search.setQuery("ceip", false);
        idle();
        assertEquals(Arrays.asList("Receipt"), shown(main));
        // Back closes the search first and leaves the screen open.
        main.onBackPressed();
        idle();
        assertFalse(search.isSearchOpen());
        // Back only closes the open search; the activity keeps running and the full list returns.
        assertFalse(main.isFinishing());
        assertEquals(all, shown(main));
    }

    @Test
    public void longPressSelectsAndBackLeavesMultiSelect() {
        addDocument("", "One", 1000, false);
        addDocument("", "Two", 2000, false);
        addDocument("", "Three", 3000, false);
        MainActivity main = start(MainActivity.class, new Intent());
        ListView lv = list(main);
        View multiBar = main.findViewById(R.id.multi_select_bar);

        // The long-click listener is called directly on row 1. This enters multi-select with that
        // row already selected.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 0);
        idle();
        assertEquals(View.VISIBLE, multiBar.getVisibility());
        // The multi-select bar replaces the second bar, and the counter reads "1 Selected".
        assertEquals(View.GONE, main.findViewById(R.id.secondbar).getVisibility());
        assertEquals("1 Selected", count(main));
        int gray = main.getResources().getColor(R.color.colorBGGray);
        // A selected row's background is a ColorDrawable in the gray resource colour. The cast
        // fails if the row has another kind of background.
        assertEquals(gray, ((ColorDrawable) lv.getAdapter().getView(1, null, lv).getBackground()).getColor());

        // In multi-select a tap toggles a row instead of opening it.
        lv.performItemClick(lv.getChildAt(2), 2, 0);
        idle();
        assertEquals("2 Selected", count(main));
        assertEquals(null, shadowOf(main).peekNextStartedActivity());

        // Back leaves multi-select instead of finishing: the bar turns INVISIBLE, the second bar
        // returns and the count resets to 0.
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertEquals(View.INVISIBLE, multiBar.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.secondbar).getVisibility());
        assertEquals("0 Selected", count(main));
    }

    @Test
    public void selectAllTogglesAndDeleteRemovesTheSelectedAfterConfirming() {
        addDocument("", "One", 1000, false);
        addDocument("", "Two", 2000, false);
        addDocument("", "Three", 3000, false);
        MainActivity main = start(MainActivity.class, new Intent());
        ListView lv = list(main);

        // The delete button enters multi-select with nothing selected.
        click(main, R.id.btn_delete);
        assertEquals(View.VISIBLE, main.findViewById(R.id.multi_select_bar).getVisibility());
        // Select all toggles: the first click selects all three rows, the second clears them.
        click(main, R.id.btn_bar_select_all);
        assertEquals("3 Selected", count(main));
        click(main, R.id.btn_bar_select_all);
        assertEquals("0 Selected", count(main));
        click(main, R.id.btn_bar_delete);
        assertNull("nothing selected, nothing asked", ShadowDialog.getLatestDialog());

        // Rows are Three (3000), Two (2000), One (1000), so tapping row 1 selects Two.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        idle();
        click(main, R.id.btn_bar_delete);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the confirmation leaves all three documents stored.
        assertEquals(3, rootRows());
        click(main, R.id.btn_bar_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes Two from the list and from storage.
        assertEquals(Arrays.asList("Three", "One"), shown(main));
        assertEquals(2, rootRows());

        // Deleting all that is left ends multi-select.
        click(main, R.id.btn_bar_select_all);
        click(main, R.id.btn_bar_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rootRows());
        // Once the last rows are deleted, the multi-select bar is hidden again.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.multi_select_bar).getVisibility());
    }
}
