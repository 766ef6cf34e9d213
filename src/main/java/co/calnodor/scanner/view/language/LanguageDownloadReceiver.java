package co.calnodor.scanner.view.language;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the OCR language data whose download the download manager reports complete: the file
 * goes into the tessdata folder that OcrLanguageDataStore reads, and the screens waiting for it
 * hear of it by broadcast. Downloads that are no language data are left alone.
 */
public class LanguageDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        Cursor cursor = dm.query(query);
        String uri = null, localUri = null;
        int status = 0;
        if (cursor.moveToFirst()) {
            uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        cursor.close();
        if (uri == null || !uri.endsWith(".traineddata")) {
            return;
        }
        // The installed file takes the name the server gave it, e.g. deu.traineddata.
        File target = new File(OcrLanguageDataStore.getTessdataDir(context), Uri.parse(uri).getLastPathSegment());
        boolean installed = status == DownloadManager.STATUS_SUCCESSFUL && localUri != null
                && install(new File(Uri.parse(localUri).getPath()), target);
        context.sendBroadcast(new Intent(installed
                ? "com.renard.ocr.ACTION_OCR_LANGUAGE_INSTALLED" : "com.renard.ocr.ACTION_INSTALL_FAILED"));
    }

    /**
     * Copies the download into place, then removes it; the download folder may lie on another
     * disk than the app's files.
     */
    private static boolean install(File download, File target) {
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(download); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            return false;
        }
        download.delete();
        return true;
    }
}
