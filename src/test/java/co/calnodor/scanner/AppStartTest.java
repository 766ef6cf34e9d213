/*
 * Robolectric tests of the app's start through SplashActivity. They check that the splash opens
 * MainActivity, and that under a locale whose OCR language data is missing it enqueues one
 * download and holds the list back until the download-complete broadcast arrives or its time runs
 * out. They also check that a finished download is installed and a failed one is not, that leaving
 * the splash early opens nothing, and that a denied storage permission leads to a dialog naming
 * it. The German tests call startGermanSplash first, which fills the shared splash field.
 */
package co.calnodor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.calnodor.scanner.view.activity.login.SplashActivity;
import co.calnodor.scanner.view.activity.main.MainActivity;
import co.calnodor.scanner.view.language.OcrLanguageDataStore;

import java.io.File;
import java.nio.file.Files;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends ScannerTestSupport {

    /**
     * Set by startGermanSplash and read by completeDownload and the German tests;
     * splashOpensTheDocumentList uses a local of the same name instead.
     */
    private SplashActivity splash;

    @Test
    public void splashOpensTheDocumentList() {
        assertTrue(ScanApplication.gContext instanceof ScanApplication);
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A default of true makes this fail unless the extra is present and false.
        assertFalse(next.getBooleanExtra("ReceiveImage", true));
        MainActivity main = startNext(splash, MainActivity.class);
        assertFalse(main.isFinishing());
    }

    /** Starts with a German locale, whose language is not installed: its download is enqueued. */
    private DownloadManager.Request startGermanSplash() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> shadowOf(dm()).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(dm()).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("tessdata/deu.traineddata"));
        // While the download is pending, the splash has started nothing.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        return request;
    }

    private DownloadManager dm() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Plays the device's download manager, which reports the download complete. */
    private void completeDownload(DownloadManager.Request request, int status) {
        // The status goes on the request so that the receiver's query finds it.
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        idle();
        // The list opens long before the splash's time runs out.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageOfTheLocaleIsDownloadedAndInstalled() throws Exception {
        DownloadManager.Request request = startGermanSplash();
        File download = new File(shadowOf(request).getDestination().getPath());
        download.getParentFile().mkdirs();
        // These bytes are what the receiver should copy into tessdata, which the assertion below
        // compares.
        Files.write(download.toPath(), "tessdata".getBytes());
        completeDownload(request, DownloadManager.STATUS_SUCCESSFUL);
        File installed = new File(OcrLanguageDataStore.getTessdataDir(app), "deu.traineddata");
        assertEquals("tessdata", new String(Files.readAllBytes(installed.toPath())));

        // The next start finds it installed.
        SplashActivity again = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // Still one request: the second splash found the file and enqueued nothing.
        assertEquals(1, shadowOf(dm()).getRequestCount());
    }

    @Test
    public void failedLanguageDownloadInstallsNothing() throws Exception {
        completeDownload(startGermanSplash(), DownloadManager.STATUS_FAILED);
        assertFalse(new File(OcrLanguageDataStore.getTessdataDir(app), "deu.traineddata").exists());
    }

    @Test
    public void splashWaitsForTheLanguageUntilItsTimeRunsOut() throws Exception {
        startGermanSplash();
        // Ten seconds of main-looper time outlast the splash's wait, so the list opens without the
        // download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashLeftBeforeItsTimeOpensNothing() throws Exception {
        startGermanSplash();
        // Leaves the splash while the download is pending; after the same ten seconds nothing may
        // have started.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void deniedStoragePointsToTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // The splash asks for storage with request code 104, which the test then answers with a
        // denial.
        assertEquals(104, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(104, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("WRITE_EXTERNAL_STORAGE"));
    }
}
