/*
 * Holds one OCR language: its code, its display name, whether its data was installed when it was
 * built and where to download it. It also holds the mutable id and flag of a running download.
 */
package co.calnodor.scanner.view.language;

import android.net.Uri;

import java.util.List;

/**
 * A language the OCR server reads. Installed means its data file is in the app's tessdata folder.
 */
public class OcrLanguage {

    private final String mValue;
    private final String mDisplayText;
    /**
     * Fixed at construction, so it stays false after a later install until the object is built
     * again.
     */
    private final boolean mInstalled;
    private final List<Uri> mDownloadUris;
    /**
     * Together with mDownloading, this is the only state that changes after construction.
     */
    private long mDownloadId;
    private boolean mDownloading;

    public OcrLanguage(String value, String displayText, boolean installed, List<Uri> downloadUris) {
        mValue = value;
        mDisplayText = displayText;
        mInstalled = installed;
        mDownloadUris = downloadUris;
    }

    /**
     * The ISO 639-2 code, as Locale.getISO3Language gives it.
     */
    public String getValue() {
        return mValue;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public boolean isInstalled() {
        return mInstalled;
    }

    public List<Uri> getDownloadUris() {
        return mDownloadUris;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long downloadId) {
        mDownloadId = downloadId;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }
}
