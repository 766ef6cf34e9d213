package co.calnodor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.calnodor.scanner.view.activity.login.SplashActivity;
import co.calnodor.scanner.view.activity.main.MainActivity;

import org.junit.Test;

public class AppStartTest extends ScannerTestSupport {

    @Test
    public void splashOpensTheDocumentList() {
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("ReceiveImage", true));
        MainActivity main = startNext(splash, MainActivity.class);
        assertFalse(main.isFinishing());
    }
}
