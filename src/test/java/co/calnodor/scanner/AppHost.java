package co.calnodor.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.calnodor.scanner.view.activity.CropEffectActivity;
import co.calnodor.scanner.view.activity.ScanResultActivity;
import co.calnodor.scanner.view.crop.CropActivity;
import co.calnodor.scanner.view.dialog.OCRFailedDialog;
import co.calnodor.scanner.view.language.OCRSelectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app: Robolectric has made ScanApplication from the manifest;
 * this starts the launcher activity, grants what a user grants, lets the splash run to the next
 * screen, prints the texts on screen and writes a screenshot to target/screenshot.png. With
 * -Dpicture=FILE the picture is shared into the app and taken as the user takes it: the crop
 * screen's Next, the language screen's first language and Done, then the result screen.
 */
public class AppHost extends ScannerTestSupport {

    @Test
    public void run() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String picture = System.getProperty("picture");
        if (picture != null) {
            launcher.setAction(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture)));
        }
        Activity splash = start(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        if (picture != null) {
            CropActivity crop = startNext(screen, CropActivity.class);
            crop.findViewById(R.id.btn_crop_next).performClick();
            OCRSelectActivity select = startNext(crop, OCRSelectActivity.class);
            chooseLanguage(select, 0);
            CropEffectActivity effect = startNext(select, CropEffectActivity.class);
            waitFor(() -> shadowOf(effect).peekNextStartedActivity() != null);
            screen = startNext(effect, ScanResultActivity.class);
            EditText text = screen.findViewById(R.id.et_result);
            waitFor(() -> text.getText().length() > 0 || ShadowDialog.getLatestDialog() instanceof OCRFailedDialog);
            idle();
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
