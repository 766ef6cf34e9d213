/*
 * Launches the device's camera app to write a full-size picture into a file under TextScanner,
 * then decodes that file when the result returns. Without batch mode the picture goes to
 * ScanApplication and the screen closes at once. With batch mode, each picture becomes a page
 * Document kept in m_arrPages until Done returns them all as Gson JSON. Pages are not stored in
 * the database here.
 */
package co.calnodor.scanner.view.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.common.utils.BitmapUtils;
import co.calnodor.scanner.common.utils.ImageUtil;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.activity.BaseActivity;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Takes pictures with the device's camera app. One picture goes into ScanApplication; in batch
 * mode every picture becomes a page, and Done returns them all as "DocumentArray" with flags 1.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_CAPTURE = 1;
    /**
     * The four corners, clockwise from the top left, as fractions of the image, so a batch page's
     * crop covers the whole picture.
     */
    private static final String WHOLE_IMAGE = new Gson().toJson(new PointF[]{
            new PointF(0, 0), new PointF(1, 0), new PointF(1, 1), new PointF(0, 1)});

    private final List<Document> m_arrPages = new ArrayList<>();
    /**
     * The file of the latest capture; set before the camera starts and read when its result comes
     * back.
     */
    private File m_fileCapture;
    private Switch m_swBatch;
    private TextView m_tvCount;
    private String m_strParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // The key is "Parent" with a capital P; its value becomes the parent of every batch page.
        m_strParent = getIntent().getStringExtra("Parent");
        m_swBatch = (Switch) findViewById(R.id.sw_batch);
        m_tvCount = (TextView) findViewById(R.id.tv_page_count);
        findViewById(R.id.btn_capture).setOnClickListener(this);
        findViewById(R.id.btn_batch_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_capture:
                capture();
                break;
            case R.id.btn_batch_done:
                if (m_arrPages.isEmpty()) {
                    // Done with no pages reports a cancel rather than an empty array.
                    setResult(RESULT_CANCELED);
                } else {
                    Intent data = new Intent();
                    data.setFlags(1);
                    data.putExtra("DocumentArray", new Gson().toJson(m_arrPages));
                    setResult(RESULT_OK, data);
                }
                finish();
                break;
        }
    }

    void capture() {
        File folder = new File(Environment.getExternalStorageDirectory(), "TextScanner");
        folder.mkdirs();
        m_fileCapture = new File(folder, "CAM_" + System.currentTimeMillis() + ".jpg");
        // The authority must match the FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", m_fileCapture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write to the file behind the uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or another request changes nothing; pages taken so far stay.
        if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK) {
            return;
        }
        Bitmap bmp = BitmapUtils.decodeUri(this, Uri.fromFile(m_fileCapture));
        if (bmp == null) {
            // A failed decode closes the screen with an error code, and any batch pages gathered
            // so far are not returned.
            setResult(Constant.RESULT_CODE_ERROR);
            finish();
            return;
        }
        String path = m_fileCapture.getPath();
        if (m_swBatch.isChecked()) {
            Document page = new Document(m_strParent);
            page.path = path;
            page.imgPath = path;
            // The thumbnail is squashed to 400 x 400 whatever the aspect ratio; its path is "-1"
            // when it can't be written.
            page.thumb = ImageUtil.saveImage(Bitmap.createScaledBitmap(bmp, 400, 400, false));
            // Capture time in milliseconds, which the day count and the date ordering use.
            page.date = new Date().getTime();
            page.cropPoints = WHOLE_IMAGE;
            bmp.recycle();
            m_arrPages.add(page);
            m_tvCount.setText(String.valueOf(m_arrPages.size()));
        } else {
            ScanApplication.setOrgBitmap(bmp);
            ScanApplication.setBitmap(bmp);
            ScanApplication.setImagePath(path);
            bmp.recycle();
            // An empty intent: the picture itself travels through ScanApplication.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
