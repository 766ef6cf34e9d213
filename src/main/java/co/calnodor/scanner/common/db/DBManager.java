/*
 * Stores and reads Document rows through SQLiteHelper, as a singleton that init must create before
 * getInstance returns anything but null. Each list method runs query(), which builds one Document
 * per cursor row. Writes go through toValues(), whose columns match Document.createTable and
 * Document.fromCursor. deleteDocument walks the parent links down, so a whole tree of folders,
 * documents and pages goes in one call.
 */
package co.calnodor.scanner.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.calnodor.scanner.model.Document;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The documents table behind every screen. The list methods append to the list they are given.
 */
public class DBManager {

    private static DBManager sInstance;
    private final SQLiteHelper mHelper;

    private DBManager(Context context) {
        mHelper = new SQLiteHelper(context);
    }

    public static void init(Context context) {
        sInstance = new DBManager(context);
    }

    public static DBManager getInstance() {
        return sInstance;
    }

    public boolean addDocument(Document doc) {
        // insert gives -1 on failure, for example a second row with the same uid, which is the
        // primary key.
        return mHelper.getWritableDatabase().insert(Document.TABLE, null, toValues(doc)) != -1;
    }

    public void updateDocument(Document doc) {
        // Rows are matched by uid; when none matches, nothing changes.
        mHelper.getWritableDatabase().update(Document.TABLE, toValues(doc), "uid = ?", new String[]{doc.uid});
    }

    /**
     * Deletes the document with everything under it: a document's pages, a folder's documents.
     */
    public void deleteDocument(Document doc) {
        // Depth first: for a folder F holding document D with pages P1 and P2, P1 and P2 go, then
        // D, then F. Only rows are removed; the files their paths name stay on disk.
        List<Document> children = new ArrayList<>();
        getDocuments(children, doc.uid);
        for (Document child : children) {
            deleteDocument(child);
        }
        mHelper.getWritableDatabase().delete(Document.TABLE, "uid = ?", new String[]{doc.uid});
    }

    /**
     * The documents under parent in the order they were stored; saving one again keeps its place.
     */
    public void getDocuments(List<Document> list, String parent) {
        query(list, "parent = ?", new String[]{parent}, "rowid ASC");
    }

    /**
     * With isDir true the folders under parent, else its documents; oldest first.
     */
    public void getDocumentsCreatedUp(List<Document> list, String parent, boolean isDir) {
        // The flag is bound as the text "1" or "0", which the INTEGER column's affinity compares
        // as a number.
        query(list, "parent = ? AND isDir = ?", new String[]{parent, isDir ? "1" : "0"}, "date ASC");
    }

    public void getDocumentsCreatedDown(List<Document> list, String parent, boolean isDir) {
        query(list, "parent = ? AND isDir = ?", new String[]{parent, isDir ? "1" : "0"}, "date DESC");
    }

    public void getDocumentsNameA2Z(List<Document> list, String parent, boolean isDir) {
        // NOCASE folds only ASCII letters, so "apple" and "Apple" sort together.
        query(list, "parent = ? AND isDir = ?", new String[]{parent, isDir ? "1" : "0"}, "name COLLATE NOCASE ASC");
    }

    public void getMarkedDocuments(List<Document> list) {
        // Across every parent, folders included.
        query(list, "isMarked = 1", null, "date DESC");
    }

    public void searchDocuments(List<Document> list, String keyword, boolean markedOnly) {
        // Backslashes are escaped first, or the ones added for % and _ would be doubled. "50%_a"
        // becomes "%50\%\_a%", which matches those characters literally. A null keyword throws
        // NullPointerException.
        String pattern = "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        query(list, "name LIKE ? ESCAPE '\\'" + (markedOnly ? " AND isMarked = 1" : ""), new String[]{pattern}, "date DESC");
    }

    /**
     * How many documents (not folders) under parent were made since today's midnight.
     */
    public int getTodayDocuments(String parent) {
        // Uses the device's local time. At 15:30 the bound is 00:00:00.000 of the same day,
        // compared with the millisecond date column.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + Document.TABLE
                + " WHERE parent = ? AND isDir = 0 AND date >= ?", new String[]{parent, String.valueOf(today.getTimeInMillis())});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Null columns select all of them. The cursor is closed even when a row fails to convert.
     */
    private void query(List<Document> list, String selection, String[] args, String orderBy) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query(Document.TABLE, null, selection, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                list.add(Document.fromCursor(c));
            }
        } finally {
            c.close();
        }
    }

    /**
     * isSelected and isNew have no column and never reach the table.
     */
    private static ContentValues toValues(Document doc) {
        ContentValues values = new ContentValues();
        values.put("uid", doc.uid);
        values.put("parent", doc.parent);
        values.put("name", doc.name);
        values.put("path", doc.path);
        values.put("imgPath", doc.imgPath);
        values.put("txtPath", doc.txtPath);
        values.put("thumb", doc.thumb);
        values.put("date", doc.date);
        values.put("isDir", doc.isDir ? 1 : 0);
        values.put("isMarked", doc.isMarked ? 1 : 0);
        values.put("isLocked", doc.isLocked ? 1 : 0);
        values.put("isSingle", doc.isSingle ? 1 : 0);
        values.put("isRecoged", doc.isRecoged ? 1 : 0);
        values.put("cropPoints", doc.cropPoints);
        values.put("angle", doc.angle);
        return values;
    }
}
