package co.calnodor.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.support.v4.content.FileProvider;

import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.language.OCRSelectActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * What the app's tests share: the application as the manifest starts it, with the permissions a
 * user grants, and the way from one screen to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScannerTestSupport {

    protected ScanApplication app;

    @Before
    public void setUpApp() throws Exception {
        // Frames come only as the clock moves on, so the endless pulse of the camera button waits.
        ShadowChoreographer.setPaused(true);
        app = (ScanApplication) RuntimeEnvironment.getApplication();
        // The application keeps its first context for the whole process; each test has a new one.
        ScanApplication.gContext = app;
        DBManager.init(app);
        // FileProvider keeps the storage folders of the first test it served.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Locale.setDefault(Locale.US);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Lets the app run for a tenth of a second. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** The next screen the activity opened, started as the app starts it. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + next);
        }
        return start(type, next);
    }

    /** Hands the finished child's result to the parent that started it for a result. */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadowChild = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadowChild.getResultCode(), shadowChild.getResultIntent());
        idle();
    }

    protected static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.document_list);
    }

    /** Chooses the spinner's language and presses Done on the language screen. */
    protected static void chooseLanguage(final OCRSelectActivity select, int position) throws Exception {
        final Spinner spinner = select.findViewById(R.id.spinner_language);
        waitFor(() -> spinner.getAdapter() != null);
        spinner.setSelection(position);
        waitFor(() -> spinner.getSelectedItemPosition() == position);
        idle();
        select.findViewById(R.id.btn_done).performClick();
    }

    /** A JPEG of black text bars on white, so that it shows something to crop and read. */
    protected static File writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(width / 10f, height / 4f, width * 9 / 10f, height / 3f, paint);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    protected static Document addDocument(String parent, String name, long date, boolean isDir) {
        Document doc = new Document(parent);
        doc.name = name;
        doc.date = date;
        doc.isDir = isDir;
        DBManager.getInstance().addDocument(doc);
        return doc;
    }
}
