/*
 * Holds one row of the documents table and maps it both ways. createTable declares the columns,
 * fromCursor reads them, and DBManager's toValues writes the same ones, so a new stored field
 * needs all three. Being Serializable lets a Document ride in an Intent extra, where the next
 * screen gets a copy.
 */
package co.calnodor.scanner.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.UUID;

/**
 * One row of the documents table: a folder (isDir), a document shown in the list, or a page whose
 * parent is its document's uid. The root has the parent "".
 */
public class Document implements Serializable {

    public static final String TABLE = "documents";

    /**
     * A random UUID at construction; fromCursor replaces it with the stored one.
     */
    public String uid;
    public String parent;
    public String name = "";
    public String path = "";
    public String imgPath = "";
    public String txtPath = "";
    public String thumb = "";
    /**
     * Milliseconds since the epoch, compared against midnight by DBManager.getTodayDocuments.
     */
    public long date;
    /**
     * isSelected and isNew have no column, so they exist only in memory and read false after a
     * reload.
     */
    public boolean isDir, isMarked, isLocked, isSelected, isNew, isSingle, isRecoged;
    /** The crop corners as Gson JSON of PointF[], in fractions 0..1 of the image. */
    public String cropPoints = "";
    public int angle;

    public Document(String parent) {
        this.uid = UUID.randomUUID().toString();
        this.parent = parent;
    }

    public PointF[] getCropPoints() {
        // Parses a new array on each call; changing that array doesn't change cropPoints.
        return new Gson().fromJson(cropPoints, PointF[].class);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT PRIMARY KEY, parent TEXT, name TEXT, path TEXT,"
                + " imgPath TEXT, txtPath TEXT, thumb TEXT, date INTEGER, isDir INTEGER, isMarked INTEGER,"
                + " isLocked INTEGER, isSingle INTEGER, isRecoged INTEGER, cropPoints TEXT, angle INTEGER)");
    }

    public static Document fromCursor(Cursor c) {
        Document doc = new Document(c.getString(c.getColumnIndexOrThrow("parent")));
        doc.uid = c.getString(c.getColumnIndexOrThrow("uid"));
        doc.name = c.getString(c.getColumnIndexOrThrow("name"));
        doc.path = c.getString(c.getColumnIndexOrThrow("path"));
        doc.imgPath = c.getString(c.getColumnIndexOrThrow("imgPath"));
        doc.txtPath = c.getString(c.getColumnIndexOrThrow("txtPath"));
        doc.thumb = c.getString(c.getColumnIndexOrThrow("thumb"));
        doc.date = c.getLong(c.getColumnIndexOrThrow("date"));
        // Only a stored 1 reads as true.
        doc.isDir = c.getInt(c.getColumnIndexOrThrow("isDir")) == 1;
        doc.isMarked = c.getInt(c.getColumnIndexOrThrow("isMarked")) == 1;
        doc.isLocked = c.getInt(c.getColumnIndexOrThrow("isLocked")) == 1;
        doc.isSingle = c.getInt(c.getColumnIndexOrThrow("isSingle")) == 1;
        doc.isRecoged = c.getInt(c.getColumnIndexOrThrow("isRecoged")) == 1;
        doc.cropPoints = c.getString(c.getColumnIndexOrThrow("cropPoints"));
        doc.angle = c.getInt(c.getColumnIndexOrThrow("angle"));
        return doc;
    }
}
