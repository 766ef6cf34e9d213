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

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends ScannerTestSupport {

    @Test
    public void splashOpensTheDocumentList() {
        assertTrue(ScanApplication.gContext instanceof ScanApplication);
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("ReceiveImage", true));
        MainActivity main = startNext(splash, MainActivity.class);
        assertFalse(main.isFinishing());
    }

    @Test
    public void languageOfTheLocaleIsDownloadedWhenNotInstalled() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("tessdata/deu.traineddata"));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // The splash waits for the language until its time runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStoragePointsToTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(104, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(104, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("WRITE_EXTERNAL_STORAGE"));
    }
}
