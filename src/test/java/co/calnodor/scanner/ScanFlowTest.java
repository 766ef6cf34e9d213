/*
 * End-to-end Robolectric tests that drive the scan screens through the intents each one starts. A
 * scan runs from MainActivity through camera, crop, language choice, crop animation and OCR result
 * to the new document's page grid. Other tests cover batch capture, camera failures, a gallery
 * pick, a shared image arriving through the splash screen and OCR failure. Each next screen is
 * started from the intent the previous one recorded, and results are handed back innermost first.
 * OCR uploads reach a MockWebServer bound to the app's configured address, and the ocrServer field
 * lets the @After method shut it down.
 */
package co.calnodor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;

import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.common.utils.PreferencesUtils;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.activity.CropEffectActivity;
import co.calnodor.scanner.view.activity.EditActivity;
import co.calnodor.scanner.view.activity.GridModeActivity;
import co.calnodor.scanner.view.activity.ScanResultActivity;
import co.calnodor.scanner.view.activity.main.MainActivity;
import co.calnodor.scanner.view.activity.login.SplashActivity;
import co.calnodor.scanner.view.camera.CameraActivity;
import co.calnodor.scanner.view.crop.CropActivity;
import co.calnodor.scanner.view.dialog.OCRFailedDialog;
import co.calnodor.scanner.view.language.OCRSelectActivity;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A scan from the document list's camera button through crop, language, crop animation and OCR to
 * the new document's pages.
 */
public class ScanFlowTest extends ScannerTestSupport {

    /**
     * Stays null in tests that never start a server, which stopOcrServer checks before shutting
     * down.
     */
    protected MockWebServer ocrServer;

    /** A local OCR server at the address of the app's setting. */
    protected MockWebServer startOcrServer(MockResponse response) throws Exception {
        ocrServer = new MockWebServer();
        // One response is queued before start, so the first request gets it.
        ocrServer.enqueue(response);
        Uri url = Uri.parse(app.getString(R.string.ocr_server_url));
        // Binding to the host and port parsed from R.string.ocr_server_url lets the app's
        // unchanged URL reach this server. The setting must name an explicit port, because
        // Uri.getPort returns -1 when there is none.
        ocrServer.start(InetAddress.getByName(url.getHost()), url.getPort());
        return ocrServer;
    }

    @After
    public void stopOcrServer() throws Exception {
        if (ocrServer != null) ocrServer.shutdown();
    }

    /** Plays the device's camera app: it writes a picture where the app asked and answers OK. */
    protected static void takePicture(CameraActivity camera, boolean decodable) throws Exception {
        // The capture button must start ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT uri, and the
        // picture is then written to that uri through the content resolver.
        camera.findViewById(R.id.btn_capture).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = camera.getContentResolver().openOutputStream(output);
        if (decodable) {
            // A 400 by 300 JPEG is first written to a cache file, then its bytes are copied into
            // the camera's output stream.
            File tmp = writeJpeg(new File(camera.getCacheDir(), "shot.jpg"), 400, 300);
            out.write(java.nio.file.Files.readAllBytes(tmp.toPath()));
        } else {
            // Bytes that no image decoder accepts; cameraFailuresNeitherCropNorRetake expects the
            // camera screen to answer with an error code.
            out.write("not a picture".getBytes());
        }
        out.close();
        // The result carries no data intent, so the picture exists only at the output uri.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * One gesture made of down, a single move and up, 10 ms apart with a shared down time.
     * Coordinates are in the view's own space because the events go straight to the view.
     */
    protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void cameraScanEndsInTheNewDocumentsPages() throws Exception {
        RecordedRequest request;
        startOcrServer(new MockResponse().setBody("{\"text\":[{\"text\":\"Hello scanner\"}]}"));
        MainActivity main = start(MainActivity.class, new Intent());

        main.findViewById(R.id.btn_camera).performClick();
        // On a first scan a notice dialog comes before the camera. Tests that set the first-scan
        // preference to false skip this click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_understand).performClick();
        CameraActivity camera = startNext(main, CameraActivity.class);
        takePicture(camera, true);
        assertTrue(camera.isFinishing());
        // The captured picture is handed on through a static field of ScanApplication rather than
        // the intent.
        assertNotNull(ScanApplication.getOrgBitmap());
        returnResult(main, camera);

        CropActivity crop = startNext(main, CropActivity.class);
        ImageView cropView = (ImageView) ((ViewGroup) crop.findViewById(R.id.crop_container)).getChildAt(0);
        // The 400 by 300 image bounds are mapped through the image matrix into view coordinates.
        // Padding is added because the matrix does not include it.
        RectF image = new RectF(0, 0, 400, 300);
        cropView.getImageMatrix().mapRect(image);
        image.offset(cropView.getPaddingLeft(), cropView.getPaddingTop());
        drag(cropView, image.left, image.top, image.left + image.width() / 10, image.top + image.height() / 10);
        crop.findViewById(R.id.btn_crop_next).performClick();
        Intent toLanguage = shadowOf(crop).peekNextStartedActivity();
        android.graphics.PointF[] corners = new com.google.gson.Gson().fromJson(toLanguage.getStringExtra("cropPoints"), android.graphics.PointF[].class);
        assertEquals(0.1, corners[0].x, 0.01);
        assertEquals(0.1, corners[0].y, 0.01);
        assertTrue(toLanguage.getIntExtra("width", 0) > 0 && toLanguage.getIntExtra("height", 0) > 0);

        OCRSelectActivity select = startNext(crop, OCRSelectActivity.class);
        chooseLanguage(select, 0);
        final CropEffectActivity effect = startNext(select, CropEffectActivity.class);
        // The crop effect screen works asynchronously, so the loop runs until it starts the next
        // screen. At that point its progress bar must read 10.
        waitFor(() -> shadowOf(effect).peekNextStartedActivity() != null);
        assertEquals(10, ((ProgressBar) effect.findViewById(R.id.pb_cropState)).getProgress());

        final ScanResultActivity result = startNext(effect, ScanResultActivity.class);
        final EditText text = result.findViewById(R.id.et_result);
        waitFor(() -> "Hello scanner".equals(text.getText().toString()));
        // The request has already arrived while the result text was awaited, so takeRequest
        // returns it at once.
        request = ocrServer.takeRequest();
        assertEquals("/upload", request.getPath());
        String body = request.getBody().readUtf8();
        // The multipart body must hold a lang field whose value is eng, the language at spinner
        // position 0.
        assertTrue(body.contains("name=\"lang\"") && body.contains("\r\n\r\neng\r\n"));

        // The new scan's PDF is its cropped page.
        result.findViewById(R.id.ll_pdf).performClick();
        // Opening the PDF starts a chooser whose EXTRA_INTENT carries the view intent with the PDF
        // file as its data.
        waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        Intent view = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        PDDocument pdf = PDDocument.load(new File(view.getData().getPath()));
        Bitmap page = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.iv_showImg)).getDrawable()).getBitmap();
        assertEquals(1, pdf.getNumberOfPages());
        // Each page side in PDF points must equal the shown bitmap's pixel size within half a
        // point.
        assertEquals(page.getWidth(), pdf.getPage(0).getMediaBox().getWidth(), 0.5);
        assertEquals(page.getHeight(), pdf.getPage(0).getMediaBox().getHeight(), 0.5);
        pdf.close();

        shadowOf(result).clickMenuItem(R.id.action_done);
        waitFor(result::isFinishing);
        // Results are handed back innermost first, so each parent sees its child's result in the
        // order the app would.
        returnResult(effect, result);
        returnResult(select, effect);
        returnResult(crop, select);
        returnResult(main, crop);

        // After the scan, MainActivity opens the page grid with the new document's uid in the
        // parent extra.
        GridModeActivity grid = startNext(main, GridModeActivity.class);
        List<Document> docs = new ArrayList<>();
        DBManager.getInstance().getDocumentsCreatedDown(docs, "", false);
        assertEquals(1, docs.size());
        assertEquals(docs.get(0).uid, grid.getIntent().getStringExtra("parent"));
        List<Document> pages = new ArrayList<>();
        DBManager.getInstance().getDocuments(pages, docs.get(0).uid);
        assertEquals(1, pages.size());
        // The stored page is marked recognized, and its text file holds the OCR text.
        assertTrue(pages.get(0).isRecoged);
        assertEquals("Hello scanner", co.calnodor.scanner.common.utils.TextUtil.readText(pages.get(0).txtPath));
        assertEquals(1, ((android.widget.GridView) grid.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void batchScanStoresItsPagesUnderANewDocumentInTheirOrder() throws Exception {
        startOcrServer(new MockResponse().setBody("{\"text\":[{\"text\":\"Page two\"}]}"));
        // Marks the first scan as done, so the camera opens without the notice dialog.
        PreferencesUtils.setFirstScan(app, false);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_camera).performClick();
        CameraActivity camera = startNext(main, CameraActivity.class);
        ((Switch) camera.findViewById(R.id.sw_batch)).setChecked(true);
        takePicture(camera, true);
        takePicture(camera, true);
        takePicture(camera, true);
        camera.findViewById(R.id.btn_batch_done).performClick();
        // The batch result intent must carry exactly the flag value 1.
        assertEquals(1, shadowOf(camera).getResultIntent().getFlags());
        returnResult(main, camera);

        GridModeActivity grid = startNext(main, GridModeActivity.class);
        List<Document> pages = new ArrayList<>();
        DBManager.getInstance().getDocuments(pages, grid.getIntent().getStringExtra("parent"));
        // All three captures are stored as pages under one new parent document.
        assertEquals(3, pages.size());
        GridView gridView = grid.findViewById(R.id.grid_view);
        assertEquals(3, gridView.getAdapter().getCount());

        // Page 2 recognized from the edit screen keeps its place.
        gridView.performItemClick(gridView.getAdapter().getView(1, null, gridView), 1, 0);
        EditActivity edit = startNext(grid, EditActivity.class);
        shadowOf(edit).clickMenuItem(R.id.action_ocr);
        OCRSelectActivity select = startNext(edit, OCRSelectActivity.class);
        chooseLanguage(select, 0);
        final ScanResultActivity result = startNext(select, ScanResultActivity.class);
        waitFor(() -> "Page two".equals(((EditText) result.findViewById(R.id.et_result)).getText().toString()));
        shadowOf(result).clickMenuItem(R.id.action_done);
        waitFor(result::isFinishing);
        returnResult(select, result);
        returnResult(edit, select);
        returnResult(grid, edit);
        // Grid order must match the order stored by DBManager, and only position 1 is marked
        // recognized.
        for (int i = 0; i < 3; i++) {
            assertEquals(pages.get(i).uid, ((Document) gridView.getAdapter().getItem(i)).uid);
            assertEquals(i == 1, ((Document) gridView.getAdapter().getItem(i)).isRecoged);
        }
    }

    @Test
    public void cameraFailuresNeitherCropNorRetake() throws Exception {
        PreferencesUtils.setFirstScan(app, false);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_camera).performClick();
        CameraActivity camera = startNext(main, CameraActivity.class);
        takePicture(camera, false);
        // An undecodable picture makes the camera answer with Constant.RESULT_CODE_ERROR. Main
        // then shows the error toast and opens nothing.
        assertEquals(Constant.RESULT_CODE_ERROR, shadowOf(camera).getResultCode());
        returnResult(main, camera);
        assertEquals(app.getString(R.string.error_can_not_take_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.btn_camera).performClick();
        camera = startNext(main, CameraActivity.class);
        // Backing out of the camera must not open the crop screen either.
        camera.onBackPressed();
        returnResult(main, camera);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pickedGalleryImageGoesToTheCropScreen() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_gallery).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_understand).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A cancelled pick opens nothing.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The notice was already acknowledged, so the second click goes straight to the picker.
        main.findViewById(R.id.btn_gallery).performClick();
        picker = shadowOf(main).getNextStartedActivity();
        File image = writeJpeg(new File(app.getCacheDir(), "picked.jpg"), 400, 300);
        // The pick result carries the image as a file uri in its data.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        startNext(main, CropActivity.class);
        // The picked image is loaded at its full 400 px width, and its path is kept as given.
        assertEquals(400, ScanApplication.getBitmap().getWidth());
        assertEquals(image.getPath(), ScanApplication.getImagePath());
    }

    @Test
    public void sharedImageGoesFromTheSplashToTheCropScreen() throws Exception {
        File image = writeJpeg(new File(app.getCacheDir(), "shared.jpg"), 400, 300);
        // A share intent whose EXTRA_STREAM points at the image.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        SplashActivity splash = start(SplashActivity.class, send);
        MainActivity main = startNext(splash, MainActivity.class);
        // The splash screen passes the share on, and MainActivity then goes straight to cropping a
        // new document.
        assertTrue(main.getIntent().getBooleanExtra("ReceiveImage", false));
        CropActivity crop = startNext(main, CropActivity.class);
        assertTrue(((Document) crop.getIntent().getSerializableExtra("document")).isNew);
        assertEquals(400, ScanApplication.getBitmap().getWidth());
        assertTrue(new File(ScanApplication.getImagePath()).exists());
    }

    @Test
    public void failedOcrShowsTheFailureDialog() throws Exception {
        // The result screen normally gets this intent from the language screen; here it is built
        // by hand.
        Intent scan = new Intent().putExtra("language", "eng");
        Document doc = new Document("");
        doc.isNew = true;
        // Corner points as fractions of the image, covering the whole picture.
        doc.cropPoints = "[{\"x\":0,\"y\":0},{\"x\":1,\"y\":0},{\"x\":1,\"y\":1},{\"x\":0,\"y\":1}]";
        scan.putExtra("document", doc);
        Bitmap bmp = BitmapFactory.decodeFile(writeJpeg(new File(app.getCacheDir(), "page.jpg"), 400, 300).getPath());
        // The bitmaps the earlier screens would have stored are set directly. The crop copy is
        // immutable ARGB_8888.
        ScanApplication.setOrgBitmap(bmp);
        ScanApplication.setCropBitmap(bmp.copy(Bitmap.Config.ARGB_8888, false));

        // No server: the upload fails.
        start(ScanResultActivity.class, scan);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OCRFailedDialog);
        assertEquals(app.getString(R.string.ocr_failed), ShadowToast.getTextOfLatestToast());

        // The server refuses the image.
        startOcrServer(new MockResponse().setResponseCode(422).setBody("{\"error\":\"unreadable\"}"));
        // Clears the earlier dialog so the next wait cannot be satisfied by the first failure
        // dialog.
        ShadowDialog.reset();
        ScanResultActivity result = start(ScanResultActivity.class, scan);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OCRFailedDialog);
        // Choosing to change the language from the failure dialog finishes the result screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_change_lang).performClick();
        assertTrue(result.isFinishing());
    }
}
