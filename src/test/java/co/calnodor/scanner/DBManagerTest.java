/*
 * Tests DBManager's queries against documents added through addDocument, whose arguments are the
 * parent uid, the name, the date and whether it is a folder; the root's parent is the empty
 * string. The tests cover the three list orders, marked documents and search, the count of today's
 * documents, the cascading delete, and an update that must keep every field. children lists a
 * parent's direct children through getDocuments, and names reduces a list to its names for
 * comparison.
 */
package co.calnodor.scanner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.model.Document;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class DBManagerTest extends ScannerTestSupport {

    private static List<String> names(List<Document> docs) {
        List<String> names = new ArrayList<>();
        for (Document d : docs) names.add(d.name);
        return names;
    }

    private static List<Document> children(String parent) {
        List<Document> list = new ArrayList<>();
        DBManager.getInstance().getDocuments(list, parent);
        return list;
    }

    @Test
    public void sortsListFoldersThenDocumentsOfTheParent() {
        Document folder = addDocument("", "beta", 1, true);
        addDocument("", "Gamma", 2, true);
        addDocument("", "alpha", 3, true);
        addDocument("", "doc B", 4, false);
        addDocument("", "doc a", 5, false);
        addDocument("", "Doc c", 6, false);
        addDocument(folder.uid, "inside", 7, false);
        DBManager db = DBManager.getInstance();

        // As DocFragment.loadDB fills its list: the folders first, then the documents.
        List<Document> up = new ArrayList<>();
        // Each call appends, folders first, as the list is filled in the app; "inside" belongs to
        // the folder and never shows. Dates 1 to 3 order the folders and dates 4 to 6 the
        // documents.
        db.getDocumentsCreatedUp(up, "", true);
        db.getDocumentsCreatedUp(up, "", false);
        assertEquals(asList("beta", "Gamma", "alpha", "doc B", "doc a", "Doc c"), names(up));

        List<Document> down = new ArrayList<>();
        db.getDocumentsCreatedDown(down, "", true);
        db.getDocumentsCreatedDown(down, "", false);
        assertEquals(asList("alpha", "Gamma", "beta", "Doc c", "doc a", "doc B"), names(down));

        List<Document> a2z = new ArrayList<>();
        db.getDocumentsNameA2Z(a2z, "", true);
        db.getDocumentsNameA2Z(a2z, "", false);
        // Case is ignored: a case-sensitive order would put Gamma before alpha and Doc c before
        // doc a.
        assertEquals(asList("alpha", "beta", "Gamma", "doc a", "doc B", "Doc c"), names(a2z));
    }

    @Test
    public void marksAndSearchFindNewestFirst() {
        Document folder = addDocument("", "Folder", 0, true);
        Document march = addDocument("", "Invoice March", 1, false);
        addDocument("", "invoice april", 2, false);
        Document receipt = addDocument("", "Receipt", 3, false);
        Document old = addDocument(folder.uid, "old INVOICE", 4, false);
        for (Document d : asList(march, receipt, old)) {
            d.isMarked = true;
            DBManager.getInstance().updateDocument(d);
        }

        List<Document> marked = new ArrayList<>();
        DBManager.getInstance().getMarkedDocuments(marked);
        // Marked documents come from every parent, newest first: old INVOICE (date 4) sits inside
        // Folder yet comes first.
        assertEquals(asList("old INVOICE", "Receipt", "Invoice March"), names(marked));

        List<Document> all = new ArrayList<>();
        DBManager.getInstance().searchDocuments(all, "invoice", false);
        // Search ignores case and parent and finds the word anywhere in the name; Folder and
        // Receipt lack it.
        assertEquals(asList("old INVOICE", "invoice april", "Invoice March"), names(all));

        List<Document> markedOnly = new ArrayList<>();
        DBManager.getInstance().searchDocuments(markedOnly, "invoice", true);
        assertEquals(asList("old INVOICE", "Invoice March"), names(markedOnly));

        // % and _ are letters of the name, not wildcards.
        List<Document> literal = new ArrayList<>();
        // Were _ and % wildcards, this pattern would match all three invoice names, since _
        // matches the n; zero hits means they match only themselves.
        DBManager.getInstance().searchDocuments(literal, "_voice%", false);
        assertEquals(0, literal.size());
    }

    @Test
    public void todayCountsOnlyTodaysDocumentsOfTheParent() {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // This is the start of today in the default time zone; midnight itself counts as today,
        // one millisecond earlier does not.
        long midnight = c.getTimeInMillis();
        Document folder = addDocument("", "today folder", now, true);
        addDocument("", "now", now, false);
        addDocument("", "midnight", midnight, false);
        addDocument("", "yesterday", midnight - 1, false);
        addDocument(folder.uid, "in folder", now, false);

        // The root has today folder, now and midnight dated today, yet the count is 2: folders are
        // not counted, and yesterday falls before midnight.
        assertEquals(2, DBManager.getInstance().getTodayDocuments(""));
        assertEquals(1, DBManager.getInstance().getTodayDocuments(folder.uid));
    }

    @Test
    public void deleteTakesPagesAndFolderContentsAlong() {
        Document folder = addDocument("", "folder", 1, true);
        Document sub = addDocument(folder.uid, "sub", 2, true);
        Document doc = addDocument(sub.uid, "doc", 3, false);
        addDocument(doc.uid, "page 1", 4, false);
        Document other = addDocument("", "other", 5, false);
        addDocument(other.uid, "other page", 6, false);

        // Deleting the folder takes sub, doc and doc's page with it, down every level; other and
        // its page stay.
        DBManager.getInstance().deleteDocument(folder);
        assertEquals(asList("other"), names(children("")));
        assertTrue(children(folder.uid).isEmpty());
        assertTrue(children(sub.uid).isEmpty());
        assertTrue(children(doc.uid).isEmpty());
        assertEquals(1, children(other.uid).size());

        // A plain document's pages, which are its children, go with it too.
        DBManager.getInstance().deleteDocument(other);
        assertTrue(children("").isEmpty());
        assertTrue(children(other.uid).isEmpty());
    }

    @Test
    public void updateKeepsEveryField() {
        Document doc = addDocument("", "old", 1, false);
        // The new parent need not exist; the update alone moves the document, so the root turns
        // empty.
        doc.parent = "folder-uid";
        doc.name = "Brief an Jürgen";
        doc.path = "/p";
        doc.imgPath = "/i.jpg";
        doc.txtPath = "/t.txt";
        doc.thumb = "/th.jpg";
        // This is larger than an int holds, so it checks that the date is kept at full long width.
        doc.date = 1234567890123L;
        doc.isMarked = doc.isLocked = doc.isSingle = doc.isRecoged = true;
        // JSON as CropActivity writes it with Gson, read back below by getCropPoints.
        doc.cropPoints = new Gson().toJson(new PointF[]{new PointF(0.1f, 0.2f), new PointF(0.9f, 0.25f),
                new PointF(0.8f, 0.95f), new PointF(0.05f, 0.9f)});
        doc.angle = 270;
        DBManager.getInstance().updateDocument(doc);

        assertTrue(children("").isEmpty());
        List<Document> moved = children("folder-uid");
        assertEquals(1, moved.size());
        Document back = moved.get(0);
        assertEquals(doc.uid, back.uid);
        assertEquals(asList("Brief an Jürgen", "/p", "/i.jpg", "/t.txt", "/th.jpg"),
                asList(back.name, back.path, back.imgPath, back.txtPath, back.thumb));
        assertEquals(1234567890123L, back.date);
        assertEquals(asList(false, true, true, true, true),
                asList(back.isDir, back.isMarked, back.isLocked, back.isSingle, back.isRecoged));
        assertEquals(270, back.angle);
        PointF[] points = back.getCropPoints();
        assertEquals(4, points.length);
        // A delta of 0 asks for the exact floats back.
        assertEquals(0.8f, points[2].x, 0f);
        assertEquals(0.9f, points[3].y, 0f);
    }
}
